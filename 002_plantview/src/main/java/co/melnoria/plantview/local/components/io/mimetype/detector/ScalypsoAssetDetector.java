/*
 * Turns a SCALYPSO bucket element into the two file names its viewer needs. The scan file is the
 * element's target, taken as is. The project file is named after the last segment of the bucket's
 * folder.
 */
package co.melnoria.plantview.local.components.io.mimetype.detector;

import co.melnoria.projects.domain.BucketElement;

/**
 * What a SCALYPSO element opens: the element's target is its scan file ({@code <name>.syo}) and the
 * project file is {@code <bucket folder name>.syoprj} in the same folder.
 */
public final class ScalypsoAssetDetector {

	public static final String SYO = ".syo";
	public static final String SYOPRJ = ".syoprj";

	private ScalypsoAssetDetector() {}

	public static class ScalypsoTarget {
		private final String syoprj;
		private final String syo;

		public ScalypsoTarget(String syoprj, String syo) {
			this.syoprj = syoprj;
			this.syo = syo;
		}

		/** Project file name, relative to the element's bucket folder. */
		public String getSyoprj() { return syoprj; }
		/** Scan file name. */
		public String getSyo() { return syo; }
	}

	/**
	 * Null for elements of the old kind, whose target is not a plain ".syo" file name.
	 */
	public static ScalypsoTarget decodeTarget(BucketElement element) {
		String target = element.getTarget();
		// A target holding a slash or backslash is refused, so the scan file is always a bare name
		// that sits beside the project file.
		if (target == null || !target.endsWith(SYO) || target.contains("/") || target.contains("\\")
				|| element.getBucket() == null || element.getBucket().getFolder() == null) {
			return null;
		}
		// Backslashes become slashes and trailing separators are dropped, so the last segment is
		// the folder's own name; e.g. "scans\\site A\\" gives "site A" and the project file "site
		// A.syoprj".
		String folder = element.getBucket().getFolder().replace('\\', '/');
		while (folder.endsWith("/")) {
			folder = folder.substring(0, folder.length() - 1);
		}
		String folderName = folder.substring(folder.lastIndexOf('/') + 1);
		// A folder made only of separators leaves nothing to name the project after.
		if (folderName.isEmpty()) {
			return null;
		}
		return new ScalypsoTarget(folderName + SYOPRJ, target);
	}
}
