package co.melnoria.tasks.service;

import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.repository.TaskRepository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskService {

	@Autowired
	private TaskRepository taskRepository;

	@Transactional
	public void insertTask(Task task) {
		taskRepository.insertTask(task);
	}

	/**
	 * Writes the fields that are set (state, message, end date, progress).
	 */
	@Transactional
	public void updateTask(Task task) {
		taskRepository.updateTask(task);
	}

	/**
	 * Writes the final state, message and end date of a task.
	 */
	@Transactional
	public void endTask(Task task) {
		if (task.getEndDate() == null) {
			task.setEndDate(new Date());
		}
		taskRepository.endTask(task);
	}

	public Task selectTask(String taskId) {
		return taskRepository.selectTask(taskId);
	}

	/**
	 * Like selectTask, but a task of another account or project is refused.
	 */
	public Task selectProjectTask(String partitionKey, String projectId, String taskId) {
		Task task = taskRepository.selectTask(taskId);
		if (task != null && !(Objects.equals(partitionKey, task.getPartitionKey()) && Objects.equals(projectId, task.getProjectId()))) {
			throw new IllegalArgumentException("Task " + taskId + " is not a task of project " + projectId);
		}
		return task;
	}

	public List<Task> listTaskByIds(List<String> taskIds) {
		return taskRepository.listTaskByIds(taskIds);
	}

	/**
	 * Tasks matching the account, project, name and state set on the filter (its id is ignored).
	 */
	public List<Task> listTasks(Task filter) {
		return taskRepository.listTasks(filter);
	}

	/**
	 * Running or cancelling tasks of that name, of one account or of all (partitionKey null).
	 */
	public List<Task> listActiveTask(String partitionKey, String name) {
		return taskRepository.listActiveTask(partitionKey, name);
	}

	public Task lastProjectTaskByName(String partitionKey, String projectId, String name) {
		return mapLastProjectTaskByName(partitionKey, projectId, List.of(name)).get(name);
	}

	/**
	 * Latest started task of each name for the project, keyed by task name.
	 */
	public Map<String, Task> mapLastProjectTaskByName(String partitionKey, String projectId, List<String> names) {
		Map<String, Task> map = new HashMap<>();
		for (Task task : taskRepository.listLastProjectTaskByNames(partitionKey, projectId, names)) {
			map.merge(task.getName(), task, (a, b) -> a.getId().compareTo(b.getId()) >= 0 ? a : b);
		}
		return map;
	}

	/**
	 * Latest started task of that name for each project of the account, keyed by project id.
	 */
	public Map<String, Task> listLastProjectTask(String partitionKey, String name) {
		Map<String, Task> map = new HashMap<>();
		for (Task task : taskRepository.listLastProjectTask(partitionKey, name)) {
			map.merge(task.getProjectId(), task, (a, b) -> a.getId().compareTo(b.getId()) >= 0 ? a : b);
		}
		return map;
	}

	/**
	 * One entry per account and task name, with the latest end date of that name.
	 */
	public List<Task> listLastExecutedGroupByTaskByNameAndEndDate() {
		return taskRepository.listLastExecutedGroupByTaskByNameAndEndDate();
	}

	@Transactional
	public void deleteTask(String taskId) {
		taskRepository.deleteTask(taskId);
	}

	@Transactional
	public int deleteTaskByNameAndLessThanEndDate(String partitionKey, String name, Date endDate) {
		return taskRepository.deleteTaskByNameAndLessThanEndDate(partitionKey, name, endDate);
	}

	@Transactional
	public void deleteAllTaskByProjectId(String partitionKey, String projectId) {
		taskRepository.deleteAllTaskByProjectId(partitionKey, projectId);
	}

	@Transactional
	public void deleteAllTaskByPartitionKey(String partitionKey) {
		taskRepository.deleteAllTaskByPartitionKey(partitionKey);
	}

	/**
	 * Marks every running or cancelling task as cancelled (left over from a previous run).
	 */
	@Transactional
	public int cancelRunning(Date now) {
		return taskRepository.cancelRunning(now);
	}
}
