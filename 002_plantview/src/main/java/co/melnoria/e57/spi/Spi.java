/*
 * Static helpers that each open a .pvz file, do one read and close it, delegating header parsing
 * to PStreamer.readHeader and point reads to a short-lived PStreamer.
 */
package co.melnoria.e57.spi;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.Optional;

/**
 * One-shot reads of .pvz files (format: see {@link PStreamer}).
 */
public final class Spi {

	private Spi() {}

	public static H read(SeekableByteChannel channel) throws IOException {
		return PStreamer.readHeader(channel);
	}

	/** Elevation range {min, max} in radians. */
	public static float[] erange(SeekableByteChannel channel) throws IOException {
		H h = read(channel);
		// Converts the header's degrees to radians: an elevation range of -90 to 90 gives about
		// {-1.571, 1.571}.
		return new float[] { (float) Math.toRadians(h.getElevationMin()), (float) Math.toRadians(h.getElevationMax()) };
	}

	/** The point of grid cell (x column, y row); E57IndexOutOfBoundsException outside the grid. */
	public static Optional<P> relative(Path path, int x, int y) throws IOException {
		// Sizes 0 and 0 make the panorama the grid itself; the x, y arguments go to readCell in
		// row, column order.
		try (PStreamer streamer = new PStreamer(path, 0, 0)) {
			return streamer.readCell(y, x);
		}
	}

	/** The point seen at yaw (azimuth) and pitch (elevation), degrees, on a width x height panorama. */
	public static Optional<P> relative(Path path, int width, int height, double yaw, double pitch) throws IOException {
		try (PStreamer streamer = new PStreamer(path, width, height)) {
			// The angles are narrowed from double to float before the lookup.
			return streamer.read((float) yaw, (float) pitch);
		}
	}
}
