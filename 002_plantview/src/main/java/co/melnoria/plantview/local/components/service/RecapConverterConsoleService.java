/*
 * Builds a read-only snapshot of a recap converter task's elements, grouped by state name. It
 * first fetches the engine's live context for the task, which may be null. It then streams the
 * task's stored elements through a MyBatis ResultHandler and wraps each one in a
 * TaskElementSnapshot. The context enriches the elements that are in a working state. Each state's
 * list is then sorted: INIT and WORKING by scene name, and every other state by the terminated
 * comparator layered over scene-name order.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElement;
import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterContext;
import co.melnoria.plantview.local.components.recapconverter.engine.service.RecapConverterEngineService;
import co.melnoria.plantview.local.components.recapconverter.service.RecapConverterTaskElementService;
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
public class RecapConverterConsoleService {

    @Autowired
    private RecapConverterEngineService engineService;
    @Autowired
    private RecapConverterTaskElementService taskElementService;

    @Transactional(readOnly = true)
    public Map<String, List<TaskElementSnapshot<RecapConverterTaskElement>>> snapshot(String partitionKey, String projectId, Task task) {
        // A null context means working elements keep only their stored data, because enrichment is
        // skipped.
        final RecapConverterContext currentContext = engineService.getContext(partitionKey, task.getId());

        // Keys are State enum names, so the result serializes as plain strings.
        Map<String, List<TaskElementSnapshot<RecapConverterTaskElement>>> taskSnapshot = new HashMap<>(4);
        // Runs once per row as listTaskElement streams results, so groups are filled incrementally
        // without first collecting a full list.
        final ResultHandler<RecapConverterTaskElement> handler = context -> {
            TaskElementSnapshot<RecapConverterTaskElement> element = new TaskElementSnapshot<>(context.getResultObject());
            if (element.isStateWorking() && currentContext != null) {
                currentContext.enhanceWorkingTakElementSnapshot(element);
            }
            // A state's list is created on its first element, so only states that occur become
            // keys and a task without elements yields an empty map.
            taskSnapshot.computeIfAbsent(element.getState().name(), state -> new ArrayList<>()).add(element);
        };

        taskElementService.listTaskElement(task.getId(), handler);

        taskSnapshot.keySet().stream().forEach(state -> {
            // valueOf cannot fail here because every key was produced by State.name().
            switch (TaskElement.State.valueOf(state)) {
                case INIT:
                    taskSnapshot.get(state).sort(RecapConverterContext.snapshotBySceneName());
                    break;
                case WORKING:
                    taskSnapshot.get(state).sort(RecapConverterContext.snapshotBySceneName());
                    break;
                default:
                    // Terminated states use snapshotTerminated wrapped around the scene-name
                    // order, unlike the plain scene-name sort above.
                    taskSnapshot.get(state).sort(TaskElementComparators.<RecapConverterTaskElement>snapshotTerminated(RecapConverterContext.snapshotBySceneName()));
                    break;
            }
        });

        return taskSnapshot;
    }
}
