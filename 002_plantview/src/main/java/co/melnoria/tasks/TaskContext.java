/*
 * Keeps one task per thread and reports its progress: withTargetTotal sets the total and zeroes
 * the done count, and each targetDone adds one. Both write the task back through the service after
 * every change. Callers chain instance, forTask and withService before counting, then call reset.
 * Without a task the counters do nothing; without a service they change the task but store
 * nothing.
 */
package co.melnoria.tasks;

import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

/**
 * Per-thread context of the running task: the task itself and its progress (targets done of the
 * targets total), stored through the task service as it advances.
 */
public class TaskContext {

	/**
	 * withInitial creates a fresh empty context the first time a thread calls instance, including
	 * after reset.
	 */
	private static final ThreadLocal<TaskContext> CONTEXT = ThreadLocal.withInitial(TaskContext::new);

	private Task task;
	private TaskService service;

	public static TaskContext instance() {
		return CONTEXT.get();
	}

	public TaskContext forTask(Task task) {
		this.task = task;
		return this;
	}

	public TaskContext withService(TaskService service) {
		this.service = service;
		return this;
	}

	public TaskContext withTargetTotal(int total) {
		if (task != null) {
			task.setTargetTotal(total);
			task.setTargetDone(0);
			store();
		}
		return this;
	}

	public TaskContext targetDone() {
		if (task != null) {
			// A null done count is taken as zero, so the first call stores 1.
			task.setTargetDone(task.getTargetDone() == null ? 1 : task.getTargetDone() + 1);
			store();
		}
		return this;
	}

	public Task task() {
		return task;
	}

	public void reset() {
		// Removes the whole thread's context, so the next instance() on this thread returns a new,
		// empty one.
		CONTEXT.remove();
	}

	private void store() {
		if (service != null) {
			service.updateTask(task);
		}
	}
}
