/*
 * An immutable holder of a grid's width and height, its elevation range and a metadata JSON
 * string, all fixed at construction.
 */
package co.melnoria.e57.spi;

/**
 * Header of a .pvz file (see {@link PStreamer} for the format).
 */
public class H {
	private final int width;
	private final int height;
	/**
	 * The elevation bounds are stored as given: the constructor does not check that min is at most
	 * max or that the sizes are positive.
	 */
	private final float elevationMin;
	private final float elevationMax;
	private final String metaJson;

	public H(int width, int height, float elevationMin, float elevationMax, String metaJson) {
		this.width = width;
		this.height = height;
		this.elevationMin = elevationMin;
		this.elevationMax = elevationMax;
		this.metaJson = metaJson;
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public float getElevationMin() { return elevationMin; }
	public float getElevationMax() { return elevationMax; }
	public String getMetaJson() { return metaJson; }
}
