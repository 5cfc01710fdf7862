/*
 * Detection is lazy: the first read sniffs up to four bytes, picks the charset, pushes back the
 * bytes that are not part of a mark, and builds the decoding reader that later calls reuse.
 */
package co.melnoria.components.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reader that honours a byte order mark (UTF-8, UTF-16 BE/LE, UTF-32 BE/LE) and skips it; without
 * one the stream is decoded with the given default charset.
 */
public class UnicodeReader extends Reader {

	private static final int BOM_SIZE = 4;

	private final PushbackInputStream in;
	private final Charset defaultCharset;
	private Reader reader;

	public UnicodeReader(InputStream in, Charset defaultCharset) {
		// The pushback capacity equals BOM_SIZE, so all the sniffed bytes can be returned to the
		// stream.
		this.in = new PushbackInputStream(in, BOM_SIZE);
		this.defaultCharset = defaultCharset;
	}

	private Reader reader() throws IOException {
		if (reader != null) {
			return reader;
		}
		byte[] bom = new byte[BOM_SIZE];
		// readNBytes blocks until it has four bytes or reaches end of stream; a shorter stream
		// leaves the missing positions at -1, which match no mark.
		int n = in.readNBytes(bom, 0, BOM_SIZE);
		int b0 = n > 0 ? bom[0] & 0xFF : -1, b1 = n > 1 ? bom[1] & 0xFF : -1, b2 = n > 2 ? bom[2] & 0xFF : -1, b3 = n > 3 ? bom[3] & 0xFF : -1;
		Charset charset;
		int skip;
		if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) {
			charset = Charset.forName("UTF-32BE");
			skip = 4;
		} else if (b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00) {
			charset = Charset.forName("UTF-32LE");
			skip = 4;
		} else if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
			charset = StandardCharsets.UTF_8;
			skip = 3;
		} else if (b0 == 0xFE && b1 == 0xFF) {
			charset = StandardCharsets.UTF_16BE;
			skip = 2;
		} else if (b0 == 0xFF && b1 == 0xFE) {
			charset = StandardCharsets.UTF_16LE;
			skip = 2;
		} else {
			charset = defaultCharset;
			skip = 0;
		}
		if (n > skip) {
			// Example: EF BB BF 41 gives UTF-8 with skip 3, and the byte 41 is pushed back to be
			// decoded as text.
			in.unread(bom, skip, n - skip);
		}
		reader = new InputStreamReader(in, charset);
		return reader;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader().read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		if (reader != null) {
			reader.close();
		} else {
			in.close();
		}
	}
}
