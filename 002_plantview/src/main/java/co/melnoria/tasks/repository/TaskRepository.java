/*
 * Declares the task data access behind TaskService: single-task writes, lookups by id, by filter,
 * by name and by project, and bulk deletes limited to a partition key, a project, a name or an end
 * date.
 */
package co.melnoria.tasks.repository;

import co.melnoria.tasks.domain.Task;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Statements in TaskRepository.xml (same package path under resources).
 */
public interface TaskRepository {

	void insertTask(Task task);

	/**
	 * The int results of the write methods are the row counts MyBatis reports, so zero means that
	 * no row matched.
	 */
	int updateTask(Task task);

	int endTask(Task task);

	Task selectTask(@Param("id") String id);

	List<Task> listTaskByIds(@Param("ids") List<String> ids);

	List<Task> listTasks(Task filter);

	List<Task> listActiveTask(@Param("partitionKey") String partitionKey, @Param("name") String name);

	List<Task> listLastProjectTaskByNames(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("names") List<String> names);

	List<Task> listLastProjectTask(@Param("partitionKey") String partitionKey, @Param("name") String name);

	List<Task> listLastExecutedGroupByTaskByNameAndEndDate();

	int deleteTask(@Param("id") String id);

	int deleteTaskByNameAndLessThanEndDate(@Param("partitionKey") String partitionKey, @Param("name") String name, @Param("endDate") Date endDate);

	int deleteAllTaskByProjectId(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);

	int deleteAllTaskByPartitionKey(@Param("partitionKey") String partitionKey);

	/**
	 * The return value is the number of rows changed, and it is passed through by
	 * TaskService.cancelRunning.
	 */
	int cancelRunning(@Param("now") Date now);
}
