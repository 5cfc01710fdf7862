/*
 * Extends CompareResult with flags for the publish direction: advanced merge, storage upload,
 * three save modes and whether there are changes. It only stores what callers set. It adds
 * getters, setters and a toString that also prints the inherited fields.
 */
package co.melnoria.plantview.local.components.service.datamove;

public class PublishCompareResult extends CompareResult {

	protected boolean canPublishAdvancedMerge;

	protected boolean canStorageUpload;

	/**
	 * The three save mode flags are independent booleans, and nothing here keeps only one of them
	 * set.
	 */
	protected boolean publishSaveModeReplace;
	protected boolean publishSaveModeUpdate;
	protected boolean publishSaveModeBoth;

	/**
	 * Callers set this like every other flag here; no method in this class derives it from the
	 * counts.
	 */
	protected boolean hasChanges;

	public boolean isCanPublishAdvancedMerge() {
		return canPublishAdvancedMerge;
	}

	public void setCanPublishAdvancedMerge(boolean canPublishAdvancedMerge) {
		this.canPublishAdvancedMerge = canPublishAdvancedMerge;
	}

	public boolean isCanStorageUpload() {
		return canStorageUpload;
	}

	public void setCanStorageUpload(boolean canStorageUpload) {
		this.canStorageUpload = canStorageUpload;
	}

	public boolean isPublishSaveModeReplace() {
		return publishSaveModeReplace;
	}

	public void setPublishSaveModeReplace(boolean publishSaveModeReplace) {
		this.publishSaveModeReplace = publishSaveModeReplace;
	}

	public boolean isPublishSaveModeUpdate() {
		return publishSaveModeUpdate;
	}

	public void setPublishSaveModeUpdate(boolean publishSaveModeUpdate) {
		this.publishSaveModeUpdate = publishSaveModeUpdate;
	}

	public boolean isPublishSaveModeBoth() {
		return publishSaveModeBoth;
	}

	public void setPublishSaveModeBoth(boolean publishSaveModeBoth) {
		this.publishSaveModeBoth = publishSaveModeBoth;
	}

	public boolean isHasChanges() {
		return hasChanges;
	}

	public void setHasChanges(boolean hasChanges) {
		this.hasChanges = hasChanges;
	}

	@Override
	public String toString() {
		// Project and local are printed only when non-null, using SqueezeProject.toString. The
		// inherited counts and every flag are always printed, with false and 0 as their defaults.
		return "PublishCompareResult [" + (project != null ? "project=" + project + ", " : "")
				+ (local != null ? "local=" + local + ", " : "") + "showControls=" + showControls + ", toclean=" + toclean
				+ ", toget=" + toget + ", todownload=" + todownload + ", toupload=" + toupload + ", canPublishAdvancedMerge="
				+ canPublishAdvancedMerge + ", canStorageUpload=" + canStorageUpload + ", publishSaveModeReplace="
				+ publishSaveModeReplace + ", publishSaveModeUpdate=" + publishSaveModeUpdate + ", publishSaveModeBoth="
				+ publishSaveModeBoth + ", hasChanges=" + hasChanges + "]";
	}

}
