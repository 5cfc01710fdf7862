/*
 * Groups all analyzer task elements of a task into lists keyed by state name, for a console view.
 * Rows stream from the task element service through a result handler that wraps each one in a
 * snapshot. Working snapshots are enriched from the engine's live context when one exists. Each
 * group is then sorted.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.analyzer.domain.AnalyzerTaskElement;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContext;
import co.melnoria.plantview.local.components.analyzer.engine.service.AnalyzerEngineService;
import co.melnoria.plantview.local.components.analyzer.service.AnalyzerTaskElementService;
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
public class ProjectAnalyzerConsoleService {
	
	@Autowired
	private AnalyzerEngineService engineService;
	
	@Autowired
	private AnalyzerTaskElementService taskElementService;
	
	@Transactional(readOnly = true)
	public Map<String, List<TaskElementSnapshot<AnalyzerTaskElement>>> snapshot(String partitionKey, String projectId, Task task) {
		AnalyzerContext currentContext = engineService.getContext(partitionKey, task.getId());
		final Map<String, List<TaskElementSnapshot<AnalyzerTaskElement>>> taskSnapshot = new HashMap<>(4);
		ResultHandler<AnalyzerTaskElement> handler = context -> {
			TaskElementSnapshot<AnalyzerTaskElement> element = new TaskElementSnapshot<>(context.getResultObject());
			// The context is null when the engine holds none for this task, and working elements
			// then keep only their stored data.
			if (element.isStateWorking() && currentContext != null) {
				currentContext.enhanceWorkingTakElementSnapshot(element);
			}
			taskSnapshot.computeIfAbsent(element.getState().name(), state -> new ArrayList<>()).add(element);
		};
		taskElementService.listTaskElement(task.getId(), handler);
		// INIT and WORKING groups are sorted by name, and all other states use the terminated
		// comparator. States with no elements have no key in the map.
		taskSnapshot.keySet().stream().forEach(state -> {
			switch (TaskElement.State.valueOf(state)) {
			case INIT:
				taskSnapshot.get(state).sort(TaskElementComparators.snaptshotByName());
				break;
			case WORKING:
				taskSnapshot.get(state).sort(TaskElementComparators.snaptshotByName());
				break;
			default:
				taskSnapshot.get(state).sort(TaskElementComparators.terminated());
				break;
			}
		});
		return taskSnapshot;
	}
	
}
