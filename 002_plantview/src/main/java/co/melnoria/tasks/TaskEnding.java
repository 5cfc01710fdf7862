/*
 * Holds the shared end of a task run. Engines first call cancelUnfinished on their elements, then
 * count outcomes, then call endTask. endTask picks one final task state from the run outcome and
 * stores it through the task service.
 */
package co.melnoria.tasks;

import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.service.TaskService;

import java.util.Date;
import java.util.function.Consumer;

/**
 * The end of a task run shared by the engines: unfinished elements are cancelled, then the task
 * takes its final state.
 */
public final class TaskEnding {

	private TaskEnding() {
	}

	/**
	 * Ends each INIT or WORKING element as CANCELLED and stores it through update.
	 */
	public static <E extends TaskElement<?>> void cancelUnfinished(Iterable<E> elements, Consumer<E> update) {
		for (E element : elements) {
			// Terminated elements are left untouched, and update is called only for the elements
			// that change.
			if (element.getState() == TaskElement.State.INIT || element.getState() == TaskElement.State.WORKING) {
				element.setState(TaskElement.State.CANCELLED);
				element.setEndDate(new Date());
				update.accept(element);
			}
		}
	}

	/**
	 * Stamps the end date and ends the task: ERROR if the run failed, else CANCELLED if cancelling,
	 * else ERROR if some elements ("errors what in error") failed, else DONE.
	 */
	public static void endTask(TaskService taskService, Task task, TaskResult response, boolean cancelling, int errors, String what) {
		task.setEndDate(new Date());
		// A run failure outranks a cancel, which in turn outranks element errors. A cancelled run
		// with two failed elements still ends CANCELLED and keeps its code.
		if (response.hasError()) {
			response.setCode(TaskResult.CODE_ERROR);
			task.setState(Task.State.ERROR);
			task.setMessage(response.getMessage());
		} else if (cancelling) {
			task.setState(Task.State.CANCELLED);
		} else if (errors > 0) {
			response.setCode(TaskResult.CODE_ERROR);
			// Builds a message such as "2 scan(s) in error" from the count and the label the
			// caller passes.
			response.setMessage(errors + " " + what + " in error");
			task.setState(Task.State.ERROR);
			task.setMessage(response.getMessage());
		} else {
			task.setState(Task.State.DONE);
		}
		// Stores the task after its state, message and end date are set, whichever branch was
		// taken.
		taskService.endTask(task);
	}
}
