/*
 * Writes a small grid scan file before each test and checks the reading side against it. The
 * checks cover the header values, the point found for an azimuth and elevation, direct cell reads,
 * an out-of-grid cell, and square surfaces around a direction. The file is little-endian: a
 * four-byte magic, width, height, the elevation range in degrees as two floats, the metadata
 * length and the metadata. These are followed by W times H cells of three floats each, row by row.
 */
package co.melnoria.e57.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.melnoria.e57.exception.E57IndexOutOfBoundsException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;

public class PvzReadTest {

	static final int W = 8, H = 4;
	private Path pvz;

	/** Cell (r, c) holds point (10 r + c, r, c); cell (1, 2) is empty. */
	@Before
	public void writePvz() throws Exception {
		byte[] meta = "{\"scanner\":\"test\"}".getBytes(StandardCharsets.UTF_8);
		// 24 header bytes cover the magic, width, height, two floats and the metadata length, four
		// bytes each. Every cell takes 12 bytes for its three floats.
		ByteBuffer b = ByteBuffer.allocate(24 + meta.length + W * H * 12).order(ByteOrder.LITTLE_ENDIAN);
		b.put("PVZ1".getBytes(StandardCharsets.US_ASCII)).putInt(W).putInt(H).putFloat(-90f).putFloat(90f).putInt(meta.length).put(meta);
		for (int r = 0; r < H; r++) {
			for (int c = 0; c < W; c++) {
				boolean empty = r == 1 && c == 2;
				// NaN in the first float marks the empty cell, where reads are expected to find no
				// point.
				b.putFloat(empty ? Float.NaN : 10 * r + c).putFloat(r).putFloat(c);
			}
		}
		pvz = Files.createTempFile("scan", ".pvz");
		pvz.toFile().deleteOnExit();
		Files.write(pvz, b.array());
	}

	@Test
	public void header() throws Exception {
		try (SeekableByteChannel ch = Files.newByteChannel(pvz)) {
			H h = Spi.read(ch);
			assertEquals(W, h.getWidth());
			assertEquals(H, h.getHeight());
			assertEquals("{\"scanner\":\"test\"}", h.getMetaJson());
			// The -90 and 90 degrees stored in the file come back as radians, -pi/2 and pi/2.
			assertArrayEquals(new float[] { (float) -Math.PI / 2, (float) Math.PI / 2 }, Spi.erange(ch), 1e-6f);
		}
	}

	@Test
	public void pointAtAzimuthElevation() throws Exception {
		try (PStreamer s = new PStreamer(pvz, 16, 8)) {
			// column 3 covers azimuth 135..180, row 2 covers elevation -45..0
			P p = s.read(150f, -10f).get();
			// Row 2, column 3 holds x = 10 * 2 + 3 = 23.
			assertEquals(23f, p.getCartesianX(), 0f);
			assertEquals(2, p.getRow());
			assertEquals(3, p.getColumn());
			// Azimuth -10 wraps to column 7, and elevation 80 falls in row 0, so x is 7.
			assertEquals(7f, s.read(-10f, 80f).get().getCartesianX(), 0f);
			// Azimuth 100 falls in column 2 and elevation 30 in row 1, the NaN cell, so no point
			// is returned.
			assertFalse(s.read(100f, 30f).isPresent());
		}
		assertEquals(Optional.of(23f), Spi.relative(pvz, 16, 8, 150.0, -10.0).map(P::getCartesianX));
		// relative takes the column first and then the row, so (1, 3) is row 3, column 1, with x =
		// 10 * 3 + 1 = 31.
		assertEquals(Optional.of(31f), Spi.relative(pvz, 1, 3).map(P::getCartesianX));
	}

	@Test(expected = E57IndexOutOfBoundsException.class)
	public void cellOutsideGrid() throws Exception {
		// Column W is one past the last column, so the read throws.
		Spi.relative(pvz, W, 0);
	}

	@Test
	public void surfaceAroundDirection() throws Exception {
		try (PStreamer s = new PStreamer(pvz, W, H)) {
			// Azimuth 112.5 and elevation 22.5 centre the square on row 1, column 2, the empty
			// cell. Radius 1 gives a 3 by 3 grid indexed [row][column], starting from the row
			// above.
			SP[][] grid = s.readSurface(112.5f, 22.5f, 1);
			assertEquals(3, grid.length);
			assertEquals(3, grid[0].length);
			assertFalse(grid[1][1].getP().isPresent());
			// grid[1][2] is row 1, column 3, with x 13. grid[0][0] is row 0, column 1, with x 1.
			assertEquals(13f, grid[1][2].getP().get().getCartesianX(), 0f);
			assertEquals(1f, grid[0][0].getP().get().getCartesianX(), 0f);
			// the top row clips the square, columns wrap around
			SP[][] top = s.readSurface(10f, 80f, 1);
			// Row 0 has no row above it, so only 2 rows remain, and the column left of column 0 is
			// column 7.
			assertEquals(2, top.length);
			assertEquals(7, top[0][0].getColumn());
			assertTrue(top[0][0].getP().isPresent());
			// An elevation of 200 lies outside the grid's range, and readSurface returns null
			// instead of throwing.
			assertNull(new PStreamer(pvz, W, H).readSurface(0f, 200f, 0));
		}
	}
}
