/*
 * Builds a view of one E57/PVZ task's elements, grouped by state name and with each list sorted
 * for display. Elements are streamed from the task element service into snapshots, and working
 * ones are enriched by the engine's live context when one exists. Every group is sorted once all
 * rows are in.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElement;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzContext;
import co.melnoria.plantview.local.components.e57pvz.engine.service.E57PvzEngineService;
import co.melnoria.plantview.local.components.e57pvz.service.E57PvzTaskElementService;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementComparators;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class E57PvzCompressorConsoleService {

	@Autowired
	private E57PvzEngineService engineService;
	@Autowired
	private E57PvzTaskElementService taskElementService;


	@Transactional(readOnly = true)
	public Map<String, List<TaskElementSnapshot<E57PvzTaskElement>>> snapshot(
			String partitionKey, String projectId, Task task) {
		// May be null when the engine holds no context for this task, and working elements then
		// keep their stored data.
		E57PvzContext currentContext = engineService.getContext(partitionKey, task.getId());
		Map<String, List<TaskElementSnapshot<E57PvzTaskElement>>> taskSnapshot = new HashMap<>(4);
		ResultHandler<E57PvzTaskElement> handler = context -> {
			TaskElementSnapshot<E57PvzTaskElement> element = new TaskElementSnapshot<>(context.getResultObject());
			if(element.isStateWorking() && currentContext != null) {
				currentContext.enhanceWorkingTakElementSnapshot(element);
			}
			// Keys are enum names, so valueOf below maps each one back to its state.
			taskSnapshot.computeIfAbsent(element.getState().name(), state -> new ArrayList<>()).add(element);
		};
		taskElementService.listTaskElement(task.getId(), handler);
		taskSnapshot.keySet().stream().forEach(state -> {
			// INIT and WORKING lists sort by scan name. Any other state uses snapshotTerminated
			// wrapped around the same scan-name order.
			switch (TaskElement.State.valueOf(state)) {
				case INIT:
					taskSnapshot.get(state).sort(E57PvzContext.snapshotByScanName());
					break;
				case WORKING:
					taskSnapshot.get(state).sort(E57PvzContext.snapshotByScanName());
					break;
				default:
					taskSnapshot.get(state).sort(TaskElementComparators
							.snapshotTerminated(E57PvzContext.snapshotByScanName()));
					break;
			}
		});
		return taskSnapshot;
	}


}
