/*
 * Opens a scan file through a PStreamer and reads its width, height and metadata JSON once into a
 * Header. It answers each measure call by reading the point at an azimuth and elevation. The
 * streamer stays open until close, which Closeable lets try-with-resources call.
 */
package co.melnoria.vpz.spi;

import co.melnoria.e57.spi.H;
import co.melnoria.e57.spi.P;
import co.melnoria.e57.spi.PStreamer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * An open .vpz scan: the .pvz grid layout with magic "VPZ1" (see PStreamer) whose metadata JSON may
 * carry "columns" and "elevationRange" [min, max].
 */
public class VpzScan implements Closeable {

	/** Header values of the scan. */
	public static class Header {
		public final int width;
		public final int height;
		public final String metaJson;

		/**
		 * Copies the three values at open time, so header() never goes back to the file.
		 */
		Header(H h) {
			this.width = h.getWidth();
			this.height = h.getHeight();
			this.metaJson = h.getMetaJson();
		}
	}

	private final PStreamer streamer;
	private final Header header;

	private VpzScan(PStreamer streamer) {
		this.streamer = streamer;
		this.header = new Header(streamer.header());
	}

	public static VpzScan open(Path path) throws IOException {
		return new VpzScan(new PStreamer(path, 0, 0));
	}

	public Header header() {
		return header;
	}

	public Measurement measure(float azimuth, float elevation) throws IOException {
		// A miss gives a Measurement with a null realPoint rather than an exception. A hit is
		// copied into a new three-element x, y, z array of doubles.
		Optional<P> p = streamer.read(azimuth, elevation);
		return new Measurement(azimuth, elevation, p.map(v -> new double[] { v.getCartesianX(), v.getCartesianY(), v.getCartesianZ() }).orElse(null));
	}

	@Override
	public void close() throws IOException {
		streamer.close();
	}
}
