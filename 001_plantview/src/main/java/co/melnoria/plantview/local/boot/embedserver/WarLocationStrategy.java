/*
 * Describes where the web app archive lives and lets a strategy find it. WarLocation bundles a
 * state, the archive path and the root directory that was searched. Its factory methods produce
 * only the UNPACKED and NOT_FOUND states, and NOT_FOUND leaves warPath null.
 */
package co.melnoria.plantview.local.boot.embedserver;

import java.io.IOException;
import java.nio.file.Path;

public interface WarLocationStrategy {

	public static class WarLocation {

		public enum State {

			PACKED,

			UNPACKED,

			NOT_FOUND;

		}

		private State state;

		private Path warPath;

		private Path rootPath;

		public State getState() {
			return state;
		}

		public void setState(final State state) {
			this.state = state;
		}

		public Path getWarPath() {
			return warPath;
		}

		public void setWarPath(final Path warPath) {
			this.warPath = warPath;
		}

		public Path getRootPath() {
			return rootPath;
		}

		public void setRootPath(final Path rootPath) {
			this.rootPath = rootPath;
		}

		public WarLocation(final State state, final Path warPath, final Path rootPath) {
			this.state = state;
			this.warPath = warPath;
			this.rootPath = rootPath;
		}

		/**
		 * Marks the result UNPACKED and keeps both the root and the archive path.
		 */
		public static WarLocation found(final Path rootPath, final Path warPath) {
			return new WarLocation(State.UNPACKED, warPath, rootPath);
		}

		/**
		 * Only the searched root is kept; warPath stays null.
		 */
		public static WarLocation notFound(final Path rootPath) {
			return new WarLocation(State.NOT_FOUND, null, rootPath);
		}

		@Override
		public String toString() {
			// Null fields are left out, so notFound prints only state and rootPath.
			return "WarLocation [" + (state != null ? "state=" + state + ", " : "")
					+ (warPath != null ? "warPath=" + warPath + ", " : "")
					+ (rootPath != null ? "rootPath=" + rootPath : "") + "]";
		}

	}

	/**
	 * Receives the allocated base directory; any IOException propagates to the caller.
	 */
	WarLocation locateWar(Path baseDirPath) throws IOException;

}
