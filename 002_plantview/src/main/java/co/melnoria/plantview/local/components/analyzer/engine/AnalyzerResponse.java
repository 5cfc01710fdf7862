/*
 * Counters the engine fills when the task ends. Each task element counts once, by its final state
 * and action: NONE counts as unchanged, and elements ending in any other state count nowhere.
 */
package co.melnoria.plantview.local.components.analyzer.engine;

import co.melnoria.tasks.TaskResult;

/**
 * Result of an analysis, with the number of elements per action and in error.
 */
public class AnalyzerResponse extends TaskResult {

	private int added;
	private int updated;
	private int deleted;
	private int unchanged;
	/**
	 * Elements that ended in ERROR, whatever their action.
	 */
	private int errors;

	public int getAdded() {
		return added;
	}

	public void setAdded(int added) {
		this.added = added;
	}

	public int getUpdated() {
		return updated;
	}

	public void setUpdated(int updated) {
		this.updated = updated;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public int getUnchanged() {
		return unchanged;
	}

	public void setUnchanged(int unchanged) {
		this.unchanged = unchanged;
	}

	public int getErrors() {
		return errors;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}
}
