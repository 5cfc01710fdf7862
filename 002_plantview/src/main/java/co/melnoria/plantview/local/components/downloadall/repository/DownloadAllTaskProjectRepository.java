/*
 * Persistence contract for download-all task projects: bulk insert, per-project start, update and
 * end, cancelling of running rows, and lookups by task. The @Param names expose the arguments to
 * the mapped statements, and the ResultHandler overload of listTaskProject passes rows one at a
 * time to the handler instead of returning a list.
 */
package co.melnoria.plantview.local.components.downloadall.repository;

import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTask;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;

public interface DownloadAllTaskProjectRepository {

	void insertTaskProjects(List<DownloadAllTaskProject> elements);

	void startTaskProject(DownloadAllTaskProject element);

	void updateTaskProject(DownloadAllTaskProject element);

	void endTaskProject(DownloadAllTaskProject element);

	void cancelRunning(@Param("endDate") Date endDate);

	DownloadAllTask selectLastTask(@Param("partitionKey") String partitionKey, @Param("name") String name);

	DownloadAllTask selectTask(String taskId);
	
	DownloadAllTaskProject selectTaskProject(DownloadAllTaskProject element);

	List<DownloadAllTaskProject> listTaskProject(String taskId);

	void listTaskProject(String taskId, ResultHandler<DownloadAllTaskProject> handler);

}
