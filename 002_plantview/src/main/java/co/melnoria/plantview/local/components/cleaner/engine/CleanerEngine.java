/*
 * Defines how a cleaner task's elements are removed in order. The caller supplies the elements, a
 * deleter that removes one element, and a store callback that persists each element's state as it
 * changes.
 */
package co.melnoria.plantview.local.components.cleaner.engine;

import co.melnoria.plantview.local.components.cleaner.domain.CleanerTaskElement;
import co.melnoria.tasks.TaskResult;
import co.melnoria.tasks.domain.Task;

import java.util.List;
import java.util.function.Consumer;

/**
 * Runs the elements of a cleaner task one after the other through a deleter.
 */
public interface CleanerEngine {

	/**
	 * Deletes one element. It may throw any exception, and an engine records that failure on the
	 * element.
	 */
	@FunctionalInterface
	interface ElementDeleter {
		void delete(CleanerTaskElement element) throws Exception;
	}

	/**
	 * Deletes each element (states WORKING, then DONE or ERROR, each passed to store); stops when the
	 * task is cancelled. The result is in error when an element is.
	 */
	TaskResult clean(Task task, List<CleanerTaskElement> elements, ElementDeleter deleter, Consumer<CleanerTaskElement> store);
}
