/*
 * Abstract base for a comparison result. It holds two SqueezeProject snapshots, one in project and
 * one in local, plus a showControls flag and four counts, all with plain getters and setters.
 * Subclasses add their own flags and toString.
 */
package co.melnoria.plantview.local.components.service.datamove;

public abstract class CompareResult {

	protected SqueezeProject project;
	protected SqueezeProject local;

	protected boolean showControls;

	/**
	 * There is no initializer here, but a long field defaults to 0, so all four counts start at
	 * zero.
	 */
	protected long toclean;
	protected long toget = 0L;
	protected long todownload = 0L;
	protected long toupload = 0L;

	public SqueezeProject getProject() {
		return project;
	}

	public void setProject(SqueezeProject project) {
		this.project = project;
	}

	public SqueezeProject getLocal() {
		return local;
	}

	public void setLocal(SqueezeProject local) {
		this.local = local;
	}

	public boolean isShowControls() {
		return showControls;
	}

	public void setShowControls(boolean showControls) {
		this.showControls = showControls;
	}

	public long getToclean() {
		return toclean;
	}

	public void setToclean(long toclean) {
		this.toclean = toclean;
	}

	public long getToget() {
		return toget;
	}

	public void setToget(long toget) {
		this.toget = toget;
	}

	public long getTodownload() {
		return todownload;
	}

	public void setTodownload(long todownload) {
		this.todownload = todownload;
	}

	public long getToupload() {
		return toupload;
	}

	public void setToupload(long toupload) {
		this.toupload = toupload;
	}

}
