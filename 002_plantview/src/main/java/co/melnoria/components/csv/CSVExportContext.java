/*
 * Carries one export's configuration, typed so that subclasses of CSVExportConfig come back
 * without casts.
 */
package co.melnoria.components.csv;

public class CSVExportContext<CFG extends CSVExportConfig> {

	private final CFG config;

	public CSVExportContext(CFG config) {
		this.config = config;
	}

	public CFG getConfig() {
		return config;
	}
}
