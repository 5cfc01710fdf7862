/*
 * Holds the separator, quote, escape and line-end settings, which CSVExportWriter reads directly
 * from these protected fields.
 */
package co.melnoria.components.csv;

/**
 * CSV format of an export. Defaults: comma, double-quote quoting, quotes escaped by doubling, "\n".
 */
public class CSVExportConfig {

	protected char separator = ',';
	protected char quotechar = '"';
	protected char escapechar = '"';
	protected String lineEnd = "\n";

	public CSVExportConfig() {
	}

	public CSVExportConfig(char separator) {
		this.separator = separator;
	}
}
