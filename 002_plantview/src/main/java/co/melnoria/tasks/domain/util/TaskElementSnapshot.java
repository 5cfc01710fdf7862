/*
 * Wraps one task element for display, adding two optional values that are null until set: a
 * progress number and an info text. State reads always go through to the wrapped element, so a
 * snapshot shows the element's current state, not a copy.
 */
package co.melnoria.tasks.domain.util;

/**
 * A task element as shown on a task console; a working element may carry the live progress that
 * the running engine context adds (XContext.enhanceWorkingTakElementSnapshot).
 */
public class TaskElementSnapshot<T extends TaskElement<?>> {

	private final T element;
	private Integer progress;
	/**
	 * For a working conversion element, this is set to the seconds spent so far, such as "75 s".
	 */
	private String info;

	public TaskElementSnapshot(T element) {
		this.element = element;
	}

	public T getElement() {
		return element;
	}

	public TaskElement.State getState() {
		return element.getState();
	}

	public boolean isStateWorking() {
		return element.getState() == TaskElement.State.WORKING;
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
