/*
 * Runs the cleaner as one sequential loop. Each element is marked WORKING with a start date and
 * stored, then deleted, then marked DONE or ERROR with an end date and stored again. Repeated ids
 * are skipped, and cancellation or thread interruption ends the loop early. Failures are counted
 * rather than rethrown, so one failing element never stops the rest.
 */
package co.melnoria.plantview.local.components.cleaner.engine;

import co.melnoria.plantview.local.components.cleaner.domain.CleanerTaskElement;
import co.melnoria.tasks.TaskResult;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCleanerEngine implements CleanerEngine {

	private static final Logger logger = LoggerFactory.getLogger(DefaultCleanerEngine.class);

	@Override
	public TaskResult clean(Task task, List<CleanerTaskElement> elements, ElementDeleter deleter, Consumer<CleanerTaskElement> store) {
		int errors = 0;
		// Ids already handled in this run. A later element with the same id is marked SKIPPED, but
		// it is neither deleted nor passed to store.
		Set<Object> done = new HashSet<>();
		for (CleanerTaskElement element : elements) {
			// Checked only between elements, so an element already being deleted finishes.
			// Elements after the break keep their earlier state and are not stored.
			if (task.getState() == Task.State.CANCELLING || Thread.currentThread().isInterrupted()) {
				break;
			}
			if (!done.add(element.getId())) {
				element.setState(TaskElement.State.SKIPPED);
				continue;
			}
			element.setState(TaskElement.State.WORKING);
			element.setInitDate(new Date());
			// Storing before the delete makes the WORKING state and start date visible while the
			// deletion runs.
			store.accept(element);
			try {
				deleter.delete(element);
				element.setState(TaskElement.State.DONE);
				element.setMessage(null);
			} catch (Throwable t) {
				logger.error("cleaner element " + element.getId(), t);
				errors++;
				element.setState(TaskElement.State.ERROR);
				element.setMessage(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
			}
			element.setEndDate(new Date());
			store.accept(element);
		}
		// A run stopped by cancellation with no failures still returns ok. For example, 3 failures
		// out of 10 elements give CODE_ERROR with "3 element(s) in error".
		TaskResult result = TaskResult.ok();
		if (errors > 0) {
			result.setCode(TaskResult.CODE_ERROR);
			result.setMessage(errors + " element(s) in error");
		}
		return result;
	}
}
