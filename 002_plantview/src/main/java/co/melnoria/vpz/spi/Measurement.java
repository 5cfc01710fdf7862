/*
 * Holds the direction passed to VpzScan.measure together with the point found there, in final
 * public fields set once by the constructor.
 */
package co.melnoria.vpz.spi;

/**
 * Result of measuring a direction on a .vpz scan.
 */
public class Measurement {

	public final float azimuth;
	public final float elevation;
	/** World point {x, y, z} hit in that direction; null when nothing was hit. */
	public final double[] realPoint;

	public Measurement(float azimuth, float elevation, double[] realPoint) {
		this.azimuth = azimuth;
		this.elevation = elevation;
		this.realPoint = realPoint;
	}
}
