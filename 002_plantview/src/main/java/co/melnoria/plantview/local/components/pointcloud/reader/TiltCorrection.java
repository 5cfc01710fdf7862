/*
 * Estimates and applies the levelling rotation of a scan. estimate samples the reader along a
 * fixed grid of downward directions and fits a plane to the hit points by principal-component
 * analysis. It then turns the plane's normal into a rotation matrix. apply uses that matrix to map
 * a levelled direction back into the scan frame. A zero tilt marks NONE, and estimate never builds
 * a correction below MIN_TILT_DEGREES.
 */
package co.melnoria.plantview.local.components.pointcloud.reader;

import co.melnoria.e57.spi.P;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.projects.domain.Coords;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Levelling of a scan whose frame is not vertical: the floor seen below the scanner is fitted with a
 * plane, and the rotation bringing its normal onto the vertical is the correction.
 * <p>Directions use the readers' convention: azimuth (yaw) and elevation (pitch) in degrees, vector
 * (cos e cos a, cos e sin a, sin e). {@link #getMatrix()} maps scan-frame vectors to the levelled
 * frame; {@link #apply} turns a levelled direction into the scan direction to read.
 */
public final class TiltCorrection {

	/** No correction (level scan, or no usable floor). */
	public static final TiltCorrection NONE = new TiltCorrection(identity(), 0.0);

	static final double MIN_TILT_DEGREES = 0.05;
	static final double MAX_TILT_DEGREES = 15.0;
	/**
	 * With 4 elevations and 24 azimuths there are 96 samples; if fewer than 12 hit something, no
	 * estimate is made.
	 */
	static final int MIN_POINTS = 12;
	/** Largest RMS distance of the floor points from their plane, relative to their mean distance. */
	static final double MAX_RELATIVE_RMS = 0.02;

	/**
	 * These directions lie well below the horizon, so they should land on the floor beneath the
	 * scanner.
	 */
	private static final float[] FLOOR_ELEVATIONS = { -80f, -70f, -60f, -50f };
	private static final float AZIMUTH_STEP = 15f;

	private final double[][] matrix;
	private final double tiltDegrees;

	private TiltCorrection(double[][] matrix, double tiltDegrees) {
		this.matrix = matrix;
		this.tiltDegrees = tiltDegrees;
	}

	/**
	 * Estimates the correction from the floor points around the scan position; NONE when the floor is
	 * too sparse, not planar, level already or tilted beyond what a scanner can be.
	 */
	public static TiltCorrection estimate(PointCloudReader reader, Coords scanCoords) throws IOException {
		List<double[]> points = new ArrayList<>();
		for (float elevation : FLOOR_ELEVATIONS) {
			// Azimuths 0, 15, ..., 345 give 24 steps per elevation.
			for (float azimuth = 0f; azimuth < 360f; azimuth += AZIMUTH_STEP) {
				Optional<P> p = reader.read(azimuth, elevation);
				p.ifPresent(v -> points.add(new double[] { v.getCartesianX(), v.getCartesianY(), v.getCartesianZ() }));
			}
		}
		if (points.size() < MIN_POINTS) {
			return NONE;
		}
		// The centroid is built by adding each coordinate already divided by the count.
		double[] c = new double[3];
		for (double[] p : points) {
			for (int i = 0; i < 3; i++) c[i] += p[i] / points.size();
		}
		// Population covariance of the points about the centroid.
		double[][] cov = new double[3][3];
		for (double[] p : points) {
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++) cov[i][j] += (p[i] - c[i]) * (p[j] - c[j]) / points.size();
		}
		double[][] vectors = new double[3][3];
		double[] values = jacobi(cov, vectors);
		int k = 0;
		// The eigenvector of the smallest eigenvalue is the direction of least spread, which is
		// the plane normal.
		for (int i = 1; i < 3; i++) if (values[i] < values[k]) k = i;
		double[] n = { vectors[0][k], vectors[1][k], vectors[2][k] };
		normalize(n);
		double[] up = { 0, 0, 1 };
		// The eigen-solver gives the normal an arbitrary sign. It is turned toward the scanner
		// position when full coordinates are known, and toward +z otherwise.
		if (scanCoords != null && scanCoords.isFull()) {
			up = new double[] { scanCoords.getX() - c[0], scanCoords.getY() - c[1], scanCoords.getZ() - c[2] };
		}
		if (dot(n, up) < 0) {
			n = new double[] { -n[0], -n[1], -n[2] };
		}
		double meanDistance = 0;
		for (double[] p : points) meanDistance += Math.sqrt(dot(sub(p, c), sub(p, c))) / points.size();
		// The smallest eigenvalue is the mean squared distance to the plane, so its root is the
		// RMS; clamping at 0 guards against tiny negative rounding. For floor points averaging 2 m
		// away, an RMS above 0.04 m is refused.
		double rms = Math.sqrt(Math.max(0, values[k]));
		if (meanDistance <= 0 || rms / meanDistance > MAX_RELATIVE_RMS || n[2] <= 0) {
			return NONE;
		}
		// The tilt is the angle between the normal and +z. For example, n[2] = 0.99985 gives about
		// 1 degree.
		double tilt = Math.toDegrees(Math.acos(Math.min(1.0, n[2])));
		if (tilt < MIN_TILT_DEGREES || tilt > MAX_TILT_DEGREES) {
			return NONE;
		}
		// The rotation taking n onto +z maps scan-frame vectors to the levelled frame.
		return new TiltCorrection(rotationOnto(n, new double[] { 0, 0, 1 }), tilt);
	}

	/** The scan-frame direction of a levelled direction; roll is kept. */
	public LayerLocatorService.SpaceAxes apply(LayerLocatorService.SpaceAxes axes) {
		if (isNone()) {
			return axes;
		}
		double a = Math.toRadians(axes.getYaw()), e = Math.toRadians(axes.getPitch());
		double[] d = { Math.cos(e) * Math.cos(a), Math.cos(e) * Math.sin(a), Math.sin(e) };
		double[] s = new double[3];
		// Multiplying by the transpose, which is the inverse for a rotation, turns the levelled
		// direction d back into the scan frame.
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) s[i] += matrix[j][i] * d[j];
		double yaw = Math.toDegrees(Math.atan2(s[1], s[0]));
		// atan2 returns values from -180 to 180. When the caller gave a non-negative yaw, the
		// result is kept in 0 to 360, so -10 becomes 350.
		if (yaw < 0 && axes.getYaw() >= 0) {
			yaw += 360.0;
		}
		// Clamping keeps rounding just past ±1 from making asin return NaN.
		double pitch = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, s[2]))));
		return LayerLocatorService.SpaceAxes.with(yaw, pitch, axes.getRoll());
	}

	/** Row-major 3x3 rotation from the scan frame to the levelled frame. */
	public double[][] getMatrix() {
		// Rows are copied, so callers can't alter the stored matrix.
		return new double[][] { matrix[0].clone(), matrix[1].clone(), matrix[2].clone() };
	}

	public double getTiltDegrees() {
		return tiltDegrees;
	}

	public boolean isNone() {
		return tiltDegrees == 0.0;
	}

	@Override
	public String toString() {
		return isNone() ? "TiltCorrection[NONE]"
				: String.format(java.util.Locale.ROOT, "TiltCorrection[%.3f deg, %s]", tiltDegrees, Arrays.deepToString(matrix));
	}

	// ------------------------------------------------------------------ maths

	private static double[][] identity() {
		return new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
	}

	/** Rodrigues rotation taking unit vector from onto unit vector to. */
	private static double[][] rotationOnto(double[] from, double[] to) {
		// The cross product's length is the sine of the angle between the vectors, and the dot
		// product is its cosine.
		double[] axis = { from[1] * to[2] - from[2] * to[1], from[2] * to[0] - from[0] * to[2], from[0] * to[1] - from[1] * to[0] };
		double sin = Math.sqrt(dot(axis, axis)), cos = dot(from, to);
		// Parallel vectors give the identity. Opposite vectors do too, but estimate only passes
		// normals with a positive z, so that case does not reach here from it.
		if (sin < 1e-12) {
			return identity();
		}
		for (int i = 0; i < 3; i++) axis[i] /= sin;
		double[][] kx = { { 0, -axis[2], axis[1] }, { axis[2], 0, -axis[0] }, { -axis[1], axis[0], 0 } };
		double[][] r = identity();
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				double kk = 0;
				for (int m = 0; m < 3; m++) kk += kx[i][m] * kx[m][j];
				// Builds R = I + sin K + (1 - cos) K², where K is the cross-product matrix of the
				// unit axis.
				r[i][j] += sin * kx[i][j] + (1 - cos) * kk;
			}
		return r;
	}

	/** Eigenvalues of a symmetric 3x3 matrix; eigenvectors in the columns of vectors. */
	private static double[] jacobi(double[][] m, double[][] vectors) {
		// Works on a copy so the caller's matrix is left unchanged; vectors starts as the
		// identity.
		double[][] a = { m[0].clone(), m[1].clone(), m[2].clone() };
		for (int i = 0; i < 3; i++) {
			Arrays.fill(vectors[i], 0);
			vectors[i][i] = 1;
		}
		// At most 50 sweeps, ending early once the squared off-diagonal sum falls below 1e-30.
		for (int sweep = 0; sweep < 50; sweep++) {
			double off = a[0][1] * a[0][1] + a[0][2] * a[0][2] + a[1][2] * a[1][2];
			if (off < 1e-30) break;
			for (int p = 0; p < 2; p++)
				for (int q = p + 1; q < 3; q++) {
					if (Math.abs(a[p][q]) < 1e-300) continue;
					// theta sets the rotation that zeroes a[p][q]. t is the smaller-magnitude root
					// of t² + 2θt - 1 = 0, and θ = 0 gives t = 1, a 45 degree turn.
					double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
					double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
					if (theta == 0) t = 1;
					double cs = 1 / Math.sqrt(t * t + 1), sn = t * cs;
					// The rotation is applied to the columns and then to the rows, forming Jᵀ A J.
					for (int k = 0; k < 3; k++) {
						double akp = a[k][p], akq = a[k][q];
						a[k][p] = cs * akp - sn * akq;
						a[k][q] = sn * akp + cs * akq;
					}
					for (int k = 0; k < 3; k++) {
						double apk = a[p][k], aqk = a[q][k];
						a[p][k] = cs * apk - sn * aqk;
						a[q][k] = sn * apk + cs * aqk;
					}
					// Each rotation is accumulated into vectors, so its columns converge to the
					// eigenvectors.
					for (int k = 0; k < 3; k++) {
						double vkp = vectors[k][p], vkq = vectors[k][q];
						vectors[k][p] = cs * vkp - sn * vkq;
						vectors[k][q] = sn * vkp + cs * vkq;
					}
				}
		}
		// The diagonal holds the eigenvalues, unsorted; estimate picks the smallest itself.
		return new double[] { a[0][0], a[1][1], a[2][2] };
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] sub(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static void normalize(double[] v) {
		double l = Math.sqrt(dot(v, v));
		for (int i = 0; i < 3; i++) v[i] /= l;
	}
}
