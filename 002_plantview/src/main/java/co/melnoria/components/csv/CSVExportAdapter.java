/*
 * Template for CSV exports: export builds a writer and a context from the config, lets the
 * subclass fill the writer, then wraps the bytes and row count in a result.
 */
package co.melnoria.components.csv;

/**
 * Runs one export into memory: subclasses write the rows, the adapter collects the bytes and the
 * row count. A failure while writing is returned in the result, not thrown.
 */
public abstract class CSVExportAdapter<CFG extends CSVExportConfig> {

	public CSVExportResult export(CFG config) {
		// The writer is created outside the try, so a failure in its constructor is thrown, not
		// returned.
		CSVExportWriter writer = new CSVExportWriter(config);
		try {
			export(new CSVExportContext<>(config), writer);
			return CSVExportResult.ok(writer.toByteArray(), writer.getWritten());
		} catch (Exception e) {
			return CSVExportResult.ko(e);
		}
	}

	protected abstract void export(CSVExportContext<CFG> context, CSVExportWriter writer);
}
