/*
 * Extends the task result with counters of terminated elements by outcome, which the engine fills
 * once per element at the end of a run.
 */
package co.melnoria.tasks;

import co.melnoria.tasks.domain.util.TaskElement;

/**
 * Result of a task with the number of elements per outcome.
 */
public class TaskCountResult extends TaskResult {

	private int done;
	private int skipped;
	private int errors;
	private int cancelled;

	/**
	 * Counts a terminated element under its state (any other state counts as cancelled).
	 */
	public void count(TaskElement.State state) {
		// INIT, WORKING and CANCELLED all land in the default case. The engine cancels INIT and
		// WORKING elements before counting, so none of them should be left by then.
		switch (state) {
		case DONE: done++; break;
		case SKIPPED: skipped++; break;
		case ERROR: errors++; break;
		default: cancelled++;
		}
	}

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
