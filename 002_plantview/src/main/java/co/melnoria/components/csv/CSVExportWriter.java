/*
 * Wraps an opencsv CSVWriter around an in-memory buffer: callers feed rows through writeNext and
 * then take the bytes with toByteArray, which may be called again for everything written so far.
 */
package co.melnoria.components.csv;

import com.opencsv.CSVWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes rows in the configured format into memory as UTF-8. Every cell is quoted; quote and
 * escape characters inside a cell are escaped; a null cell is written empty.
 */
public class CSVExportWriter {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final CSVWriter writer;
	/**
	 * Counts calls to writeNext, so a header row passed through it is counted too.
	 */
	private long written;

	public CSVExportWriter(CSVExportConfig config) {
		writer = new CSVWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8),
				config.separator, config.quotechar, config.escapechar, config.lineEnd);
	}

	public void writeNext(String[] row) {
		writer.writeNext(row);
		written++;
	}

	public long getWritten() {
		return written;
	}

	/**
	 * Flushes what was written so far; a write error held back by the CSV writer is thrown here.
	 */
	public byte[] toByteArray() throws IOException {
		// Needed because the OutputStreamWriter holds encoded text until it is flushed; without
		// this step the buffer could lack the last rows.
		writer.flush();
		if (writer.checkError()) throw new IOException("CSV write failed");
		return buffer.toByteArray();
	}
}
