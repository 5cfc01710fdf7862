/*
 * Options for one analysis, built through a Builder that writes straight into a single instance.
 * build returns that same instance, so setting more fields on the builder afterwards also changes
 * options already handed out.
 */
package co.melnoria.plantview.local.components.analyzer.engine;

/**
 * What an analysis does besides adding new files and updating changed ones.
 * <ul>
 * <li>complete: re-read every file (checksum, metadata), not only new or resized ones;</li>
 * <li>deleteMissing: remove the elements whose file is gone;</li>
 * <li>cleanPluginFolder: drop the generated cache (thumbnails, tiles) of the elements it updates;</li>
 * <li>numberOfThreads: files read at the same time;</li>
 * <li>scanModule: the user holds the scan module (scan metadata is read).</li>
 * </ul>
 */
public class AnalysisOptions {

	private boolean complete;
	private boolean deleteMissing;
	private boolean cleanPluginFolder;
	/**
	 * Defaults to one thread; the engine sizes its fixed worker pool with it, so it must stay at
	 * least 1.
	 */
	private int numberOfThreads = 1;
	private boolean scanModule;

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		/**
		 * The one instance every builder call writes into and build returns.
		 */
		private final AnalysisOptions options = new AnalysisOptions();

		public Builder complete(boolean complete) {
			options.complete = complete;
			return this;
		}

		public Builder deleteMissing(boolean deleteMissing) {
			options.deleteMissing = deleteMissing;
			return this;
		}

		public Builder cleanPluginFolder(boolean cleanPluginFolder) {
			options.cleanPluginFolder = cleanPluginFolder;
			return this;
		}

		public Builder numberOfThreads(Integer numberOfThreads) {
			// Null, zero or negative counts fall back to 1, since a fixed thread pool rejects a
			// size below 1; numberOfThreads(0) gives 1.
			options.numberOfThreads = numberOfThreads == null || numberOfThreads < 1 ? 1 : numberOfThreads;
			return this;
		}

		public Builder scanModule(boolean scanModule) {
			options.scanModule = scanModule;
			return this;
		}

		public AnalysisOptions build() {
			return options;
		}
	}

	public boolean isComplete() {
		return complete;
	}

	public boolean isDeleteMissing() {
		return deleteMissing;
	}

	public boolean isCleanPluginFolder() {
		return cleanPluginFolder;
	}

	public int getNumberOfThreads() {
		return numberOfThreads;
	}

	public boolean isScanModule() {
		return scanModule;
	}
}
