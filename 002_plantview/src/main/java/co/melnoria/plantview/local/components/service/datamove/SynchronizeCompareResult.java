/*
 * Extends CompareResult with four flags for the synchronize direction: advanced merge, storage
 * download, synchronize, and sync plus download. Like the publish result, it only stores what
 * callers set, and nothing here derives the flags from the counts.
 */
package co.melnoria.plantview.local.components.service.datamove;

public class SynchronizeCompareResult extends CompareResult {

	/**
	 * All four flags default to false until a caller sets them, and they are independent of each
	 * other.
	 */
	protected boolean canUseAdvancedMerge;
	protected boolean canStorageDownload;
	protected boolean canSynchronize;
	protected boolean canSyncAndDownload;

	public boolean isCanUseAdvancedMerge() {
		return canUseAdvancedMerge;
	}

	public void setCanUseAdvancedMerge(boolean canUseAdvancedMerge) {
		this.canUseAdvancedMerge = canUseAdvancedMerge;
	}

	public boolean isCanStorageDownload() {
		return canStorageDownload;
	}

	public void setCanStorageDownload(boolean canStorageDownload) {
		this.canStorageDownload = canStorageDownload;
	}

	public boolean isCanSynchronize() {
		return canSynchronize;
	}

	public void setCanSynchronize(boolean canSynchronize) {
		this.canSynchronize = canSynchronize;
	}

	public boolean isCanSyncAndDownload() {
		return canSyncAndDownload;
	}

	public void setCanSyncAndDownload(boolean canSyncAndDownload) {
		this.canSyncAndDownload = canSyncAndDownload;
	}

	@Override
	public String toString() {
		// Project and local are printed only when non-null, followed by the inherited counts and
		// all four flags.
		return "SynchronizeCompareResult [" + (project != null ? "project=" + project + ", " : "")
				+ (local != null ? "local=" + local + ", " : "") + "showControls=" + showControls + ", toclean=" + toclean
				+ ", toget=" + toget + ", todownload=" + todownload + ", toupload=" + toupload + ", canUseAdvancedMerge="
				+ canUseAdvancedMerge + ", canStorageDownload=" + canStorageDownload + ", canSynchronize=" + canSynchronize
				+ ", canSyncAndDownload=" + canSyncAndDownload + "]";
	}

}
