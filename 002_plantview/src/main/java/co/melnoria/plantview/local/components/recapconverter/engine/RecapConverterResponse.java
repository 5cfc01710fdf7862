package co.melnoria.plantview.local.components.recapconverter.engine;

import co.melnoria.tasks.TaskResult;

/**
 * Result of a RECAPCONV task, with the number of scenes per outcome.
 */
public class RecapConverterResponse extends TaskResult {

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
