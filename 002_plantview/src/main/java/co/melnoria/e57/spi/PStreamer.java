/*
 * Reads single points and small square neighbourhoods from a .pvz grid file. A view direction maps
 * to a pixel of a caller-sized panorama, the pixel scales to a grid cell, and the cell is a
 * 12-byte record read at an absolute file position. The constructor opens the channel, parses and
 * checks the header once through readHeader, and works out where the cell data starts. Every later
 * read is positional, so nothing depends on the channel position. All reads share one cell buffer,
 * so an instance serves one thread at a time; close releases the channel.
 */
package co.melnoria.e57.spi;

/*
 * The .pvz format (written by the E57 -> PVZ compressor and its stand-in), all numbers little-endian:
 *
 *   offset  size  content
 *   0       4     magic "PVZ1" (ASCII; a .vpz file has the same layout with magic "VPZ1")
 *   4       4     int   grid width  W (columns)
 *   8       4     int   grid height H (rows)
 *   12      4     float elevation min, degrees
 *   16      4     float elevation max, degrees
 *   20      4     int   M, length of the metadata
 *   24      M     UTF-8 JSON metadata (may be empty)
 *   24+M    W*H*12  cells, row by row from the top row (elevation max) down, each float x, y, z:
 *                   the cartesian coordinates of the point seen through that cell; x = NaN means no point.
 *
 * Cell (row r, column c) looks at azimuth (c + 0.5) * 360 / W degrees (counter-clockwise, 0 = +x axis)
 * and elevation max - (r + 0.5) * (max - min) / H degrees; the direction vector of (azimuth a,
 * elevation e) is (cos e cos a, cos e sin a, sin e).
 */

import co.melnoria.e57.exception.E57IndexOutOfBoundsException;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

/**
 * Point reader over a .pvz file seen as a panorama of {@code width x height} pixels (the element's
 * image size); each pixel maps onto the file's grid.
 */
public class PStreamer implements Closeable {

	/**
	 * Bytes of the fixed header before the metadata: the magic, width, height, two elevations and
	 * the metadata length, 4 bytes each.
	 */
	static final int HEADER_FIXED = 24;
	/**
	 * Bytes per cell: three 4-byte floats.
	 */
	static final int CELL = 12;

	private final FileChannel channel;
	private final H header;
	private final long dataOffset;
	private final int width;
	private final int height;
	/**
	 * Reused by every readCell call, which is why one instance must not be read from two threads
	 * at once.
	 */
	private final ByteBuffer cell = ByteBuffer.allocate(CELL).order(ByteOrder.LITTLE_ENDIAN);

	public PStreamer(Path path, int width, int height) throws IOException {
		this.channel = FileChannel.open(path, StandardOpenOption.READ);
		// If the header cannot be parsed, the channel is closed before rethrowing, because the
		// caller never gets an instance to close.
		try {
			this.header = readHeader(channel);
			// Data starts at 24 plus the UTF-8 byte length of the metadata; for example, 10 bytes
			// of metadata put cell (0, 0) at offset 34.
			this.dataOffset = HEADER_FIXED + header.getMetaJson().getBytes(StandardCharsets.UTF_8).length;
		} catch (IOException | RuntimeException e) {
			channel.close();
			throw e;
		}
		// A width or height of 0 or less means the grid's own size is used, so pixels and cells
		// coincide.
		this.width = width > 0 ? width : header.getWidth();
		this.height = height > 0 ? height : header.getHeight();
	}

	public H header() {
		return header;
	}

	/** The point seen at the azimuth and elevation (degrees), empty when none. */
	public Optional<P> read(float azimuth, float elevation) throws IOException {
		int px = pixelX(azimuth);
		int py = pixelY(elevation);
		// Azimuth always wraps to a valid column in pixelX, so only elevation can fall outside:
		// above the max or below the min gives empty rather than an exception.
		if (py < 0 || py >= height) {
			return Optional.empty();
		}
		return readPixel(px, py);
	}

	/**
	 * The points of the (2 offset + 1) square of pixels centred on the direction; rows outside the
	 * panorama are left out, columns wrap around. Null when no row is inside.
	 */
	public SP[][] readSurface(float azimuth, float elevation, int offset) throws IOException {
		int cx = pixelX(azimuth);
		int cy = pixelY(elevation);
		java.util.List<SP[]> rows = new java.util.ArrayList<>();
		// Rows outside the panorama are skipped, not padded, so with offset 1 at row 0 the result
		// has 2 rows and row indexes no longer match y offsets.
		for (int y = cy - offset; y <= cy + offset; y++) {
			if (y < 0 || y >= height) {
				continue;
			}
			SP[] row = new SP[2 * offset + 1];
			for (int dx = -offset; dx <= offset; dx++) {
				// floorMod wraps columns across the 0/360 seam: with width 100, cx 0 and dx -1
				// read column 99.
				int x = Math.floorMod(cx + dx, width);
				// Each SP carries panorama pixel coordinates (y, x), while its P carries the grid
				// row and column.
				row[dx + offset] = new SP(y, x, readPixel(x, y));
			}
			rows.add(row);
		}
		return rows.isEmpty() ? null : rows.toArray(new SP[rows.size()][]);
	}

	/** The point of a panorama pixel. */
	public Optional<P> readPixel(int x, int y) throws IOException {
		if (x < 0 || x >= width || y < 0 || y >= height) {
			throw new E57IndexOutOfBoundsException("pixel " + x + "," + y + " outside " + width + "x" + height);
		}
		// Scales pixel to cell with long arithmetic to avoid int overflow; a 2000-pixel panorama
		// over a 1000-column grid maps pixels 0 and 1 to column 0.
		int col = (int) ((long) x * header.getWidth() / width);
		int row = (int) ((long) y * header.getHeight() / height);
		return readCell(row, col);
	}

	/** The point of a grid cell of the file. */
	public Optional<P> readCell(int row, int col) throws IOException {
		if (col < 0 || col >= header.getWidth() || row < 0 || row >= header.getHeight()) {
			throw new E57IndexOutOfBoundsException("cell " + col + "," + row + " outside " + header.getWidth() + "x" + header.getHeight());
		}
		cell.clear();
		// Cells are stored row-major, so cell (row 2, col 5) of a 1000-wide grid starts 2005
		// cells, or 24060 bytes, after dataOffset.
		long pos = dataOffset + ((long) row * header.getWidth() + col) * CELL;
		while (cell.hasRemaining()) {
			// Loops because a positional read may return fewer than 12 bytes; -1 means the file
			// ended inside the cell.
			if (channel.read(cell, pos + cell.position()) < 0) {
				throw new IOException("truncated pvz file");
			}
		}
		cell.flip();
		float x = cell.getFloat(), y = cell.getFloat(), z = cell.getFloat();
		// Only x is tested for NaN, the format's no-point marker; y and z are returned as read.
		return Float.isNaN(x) ? Optional.empty() : Optional.of(new P(row, col, x, y, z));
	}

	private int pixelX(float azimuth) {
		// Brings any azimuth, negative or above 360, into [0, 360): -90 becomes 270.
		double a = ((azimuth % 360.0) + 360.0) % 360.0;
		return Math.min(width - 1, (int) (a / 360.0 * width));
	}

	private int pixelY(float elevation) {
		double span = header.getElevationMax() - header.getElevationMin();
		// f is the fraction of the span below the max, 0 at max and 1 at min; with max 90, min -60
		// and height 150, elevation 0 gives f 0.6 and row 90.
		double f = (header.getElevationMax() - elevation) / span;
		// Exactly the min would give f 1 and row height, one past the end, so it is pinned to the
		// last row; anything lower stays out of range.
		if (elevation == header.getElevationMin()) {
			return height - 1;
		}
		// Above the max f is negative, so -1 is returned directly; otherwise the int cast, which
		// truncates toward zero, would turn small negatives into row 0.
		return f < 0 ? -1 : (int) (f * height);
	}

	static H readHeader(SeekableByteChannel channel) throws IOException {
		ByteBuffer fixed = ByteBuffer.allocate(HEADER_FIXED).order(ByteOrder.LITTLE_ENDIAN);
		// Always reads from offset 0 whatever the current position, and leaves the channel just
		// past the metadata.
		channel.position(0);
		readFully(channel, fixed);
		fixed.flip();
		byte[] magic = new byte[4];
		fixed.get(magic);
		String m = new String(magic, StandardCharsets.US_ASCII);
		if (!"PVZ1".equals(m) && !"VPZ1".equals(m)) {
			throw new IOException("not a pvz file");
		}
		int w = fixed.getInt(), h = fixed.getInt();
		float emin = fixed.getFloat(), emax = fixed.getFloat();
		int metaLength = fixed.getInt();
		// The negated comparison also rejects NaN elevations, and requiring max above min keeps
		// pixelY's span positive.
		if (w <= 0 || h <= 0 || metaLength < 0 || !(emax > emin)) {
			throw new IOException("corrupted pvz header");
		}
		ByteBuffer meta = ByteBuffer.allocate(metaLength);
		readFully(channel, meta);
		return new H(w, h, emin, emax, new String(meta.array(), StandardCharsets.UTF_8));
	}

	private static void readFully(SeekableByteChannel channel, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) < 0) {
				throw new IOException("truncated pvz file");
			}
		}
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}
}
