package co.melnoria.plantview.local.components.e57pvz.engine;

import co.melnoria.tasks.TaskResult;

/**
 * Result of an E57PVZ task, with the number of scans per outcome.
 */
public class E57PvzResponse extends TaskResult {

	private int done;
	private int skipped;
	private int errors;
	private int cancelled;

	public int getDone() {
		return done;
	}

	public void setDone(int done) {
		this.done = done;
	}

	public int getSkipped() {
		return skipped;
	}

	public void setSkipped(int skipped) {
		this.skipped = skipped;
	}

	public int getErrors() {
		return errors;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}

	public int getCancelled() {
		return cancelled;
	}

	public void setCancelled(int cancelled) {
		this.cancelled = cancelled;
	}
}
