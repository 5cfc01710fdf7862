/*
 * Checks TiltCorrection.estimate against a synthetic point cloud: a flat floor seen from a scanner
 * at (5, 5, 1.5), with the floor's normal turned about the x axis. `floor` ray-casts each azimuth
 * and elevation onto that plane and returns the hit point. One test expects a 3° tilt to be
 * measured, together with the rotation that maps the floor normal back to vertical. The other
 * expects a level floor to give no correction and to leave angles untouched.
 */
package co.melnoria.plantview.local.components.pointcloud.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.melnoria.e57.spi.P;
import co.melnoria.e57.spi.SP;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.projects.domain.Coords;

import java.util.Optional;

import org.junit.Test;

public class TiltCorrectionTest {

	/** Scanner at (5, 5, 1.5) above a floor whose normal is tilted by the given angle about the x axis. */
	static PointCloudReader floor(double tiltDegrees) {
		// The normal n = (0, −sin t, cos t) is unit length. At t = 0 it is the z axis and the
		// floor is z = 0.
		double t = Math.toRadians(tiltDegrees);
		double[] n = { 0, -Math.sin(t), Math.cos(t) };
		return new PointCloudReader() {
			public Optional<P> read(float azimuth, float elevation) {
				double a = Math.toRadians(azimuth), e = Math.toRadians(elevation);
				// d is the unit ray direction, with azimuth measured in the xy plane and elevation
				// measured from it.
				double[] d = { Math.cos(e) * Math.cos(a), Math.cos(e) * Math.sin(a), Math.sin(e) };
				double nd = n[0] * d[0] + n[1] * d[1] + n[2] * d[2];
				// A ray parallel to the floor or pointing away from it never hits, so the reader
				// reports no point.
				if (nd >= 0) return Optional.empty();
				// s is the distance along the ray at which n·(hit − scanner) = −1.5. This puts the
				// floor 1.5 m from the scanner along the normal. For t = 0 and straight down (e =
				// −90°), nd = −1, so s = 1.5 and the hit is (5, 5, 0).
				double s = -1.5 / nd;
				return Optional.of(new P(-1, -1, (float) (5 + s * d[0]), (float) (5 + s * d[1]), (float) (1.5 + s * d[2])));
			}
			// Only `read` yields data here. The range, the surface and close are empty, null or
			// no-ops.
			public Optional<float[]> elevationRange() { return Optional.empty(); }
			public SP[][] readSurface(float azimuth, float elevation, int offset, int step) { return null; }
			public void close() {}
		};
	}

	@Test
	public void estimatesTiltOfFloor() throws Exception {
		TiltCorrection tilt = TiltCorrection.estimate(floor(3.0), Coords.of(5, 5, 1.5));
		// The estimate must recover the 3° tilt to within 0.01°.
		assertEquals(3.0, tilt.getTiltDegrees(), 0.01);
		// straight down in the level frame is the floor normal's foot in the scan frame
		LayerLocatorService.SpaceAxes down = tilt.apply(LayerLocatorService.SpaceAxes.with(0, -90));
		// The foot of the normal from the scanner lies along −n = (0, sin 3°, −cos 3°). That gives
		// elevation asin(−cos 3°) = −87° and azimuth atan2(sin 3°, 0) = 90°.
		assertEquals(-87.0, down.getPitch(), 0.05);
		assertEquals(90.0, down.getYaw(), 0.5);
		double[][] m = tilt.getMatrix();
		double t = Math.toRadians(3.0);
		// Row 2 of the matrix dotted with n gives 1, so row 2 is the unit floor normal: the matrix
		// maps that normal onto the level z axis.
		assertEquals(1.0, m[2][1] * -Math.sin(t) + m[2][2] * Math.cos(t), 1e-6);
	}

	@Test
	public void levelFloorNeedsNoCorrection() throws Exception {
		TiltCorrection level = TiltCorrection.estimate(floor(0.0), Coords.of(5, 5, 1.5));
		// A 0° tilt gives the "none" correction, and applying it keeps the pitch exactly (delta
		// 0).
		assertTrue(level.isNone());
		LayerLocatorService.SpaceAxes axes = LayerLocatorService.SpaceAxes.with(30, 10);
		assertEquals(10.0, level.apply(axes).getPitch(), 0.0);
	}
}
