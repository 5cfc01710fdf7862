/*
 * Writes a 24-byte little-endian header, the UTF-8 metadata, then 2592 xyz float triples sampled
 * at cell centres, top row first, so row 0 lies at 58.33 degrees.
 */
package co.melnoria.plantview.stub.windows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the .pvz file that the stand-in converters leave (the layout co.melnoria.e57.spi.PStreamer reads): a
 * 72 x 36 grid over elevations -60..+60 degrees whose cells see the inside of a sphere of the given radius.
 */
final class PvzGrid {

	static final int WIDTH = 72;
	static final int HEIGHT = 36;
	static final float ELEVATION_MIN = -60f;
	static final float ELEVATION_MAX = 60f;

	private PvzGrid() {}

	static void write(Path out, double radius, String metaJson) throws IOException {
		byte[] meta = metaJson.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(24 + meta.length + WIDTH * HEIGHT * 12).order(ByteOrder.LITTLE_ENDIAN);
		b.put("PVZ1".getBytes(StandardCharsets.US_ASCII)).putInt(WIDTH).putInt(HEIGHT)
				.putFloat(ELEVATION_MIN).putFloat(ELEVATION_MAX).putInt(meta.length).put(meta);
		for (int r = 0; r < HEIGHT; r++) {
			double e = Math.toRadians(ELEVATION_MAX - (r + 0.5) * (ELEVATION_MAX - ELEVATION_MIN) / HEIGHT);
			for (int c = 0; c < WIDTH; c++) {
				double a = Math.toRadians((c + 0.5) * 360.0 / WIDTH);
				b.putFloat((float) (radius * Math.cos(e) * Math.cos(a)))
						.putFloat((float) (radius * Math.cos(e) * Math.sin(a)))
						.putFloat((float) (radius * Math.sin(e)));
			}
		}
		Files.write(out, b.array());
	}

	static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}
}
