/*
 * Outcome of one export: ok holds the CSV bytes and the row count, and ko holds only the error, so
 * a result's other fields stay null or zero.
 */
package co.melnoria.components.csv;

import co.melnoria.components.errors.ThrowableUtils;

public class CSVExportResult {

	private byte[] csvBuffer;
	private long exported;
	private Throwable error;

	public static CSVExportResult ok(byte[] csvBuffer, long exported) {
		CSVExportResult result = new CSVExportResult();
		result.csvBuffer = csvBuffer;
		result.exported = exported;
		return result;
	}

	public static CSVExportResult ko(Throwable error) {
		CSVExportResult result = new CSVExportResult();
		result.error = error;
		return result;
	}

	public byte[] getCsvBuffer() {
		return csvBuffer;
	}

	public long getExported() {
		return exported;
	}

	public Throwable getError() {
		return error;
	}

	/**
	 * Null for a successful result; otherwise the root-cause message that ThrowableUtils resolves.
	 */
	public String getErrorMessage() {
		return error == null ? null : ThrowableUtils.resolveCauseMessage(error);
	}

	/**
	 * A ko result is also empty, because its count stays 0.
	 */
	public boolean isEmpty() {
		return exported == 0;
	}
}
