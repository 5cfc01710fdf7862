/*
 * Transactional wrapper around DownloadAllTaskProjectRepository. It splits bulk inserts into
 * batches, collects rows of a task into a map keyed by project id, and, when Spring initializes
 * the bean, marks still-running task projects as cancelled.
 */
package co.melnoria.plantview.local.components.downloadall.service;

import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTask;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;
import co.melnoria.plantview.local.components.downloadall.repository.DownloadAllTaskProjectRepository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DownloadAllTaskProjectService implements InitializingBean {
	
	/**
	 * Largest number of rows passed to one repository insert call.
	 */
	public static final int BULK_SIZE = 100;
	
	@Autowired
	DownloadAllTaskProjectRepository downloadAllTaskProjectRepository;
	
	/**
	 * Inserts in slices of at most BULK_SIZE. For example, 250 elements make three calls covering
	 * 0–100, 100–200 and 200–250. An empty list makes no calls. Each slice is a subList view of
	 * the input.
	 */
	public void insertTaskProjects(List<DownloadAllTaskProject> elements) {
		
		int j = elements.size();
		
		for (int i = 0; i < j; i += BULK_SIZE) {
			List<DownloadAllTaskProject> chunk = elements.subList(i, Math.min(j, i + BULK_SIZE));
			downloadAllTaskProjectRepository.insertTaskProjects(chunk);
		}
	}
	
	public void cancelRunning() {
		downloadAllTaskProjectRepository.cancelRunning(new Date());
	}
	
	public void startTaskProject(DownloadAllTaskProject element) {
		downloadAllTaskProjectRepository.startTaskProject(element);
	}
	
	public void updateTaskProject(DownloadAllTaskProject element) {
		downloadAllTaskProjectRepository.updateTaskProject(element);
	}
	
	public void endTaskProject(DownloadAllTaskProject element) {
		downloadAllTaskProjectRepository.endTaskProject(element);
	}
	
	public DownloadAllTask selectTask(String taskId) {
		return downloadAllTaskProjectRepository.selectTask(taskId);
	}
	
	public DownloadAllTask selectLastTask(String partitionKey, String taskName) {
		return downloadAllTaskProjectRepository.selectLastTask(partitionKey, taskName);
	}

	public DownloadAllTaskProject selectTaskProject(DownloadAllTaskProject element) {
		return downloadAllTaskProjectRepository.selectTaskProject(element);
	}
	
	public List<DownloadAllTaskProject> listTaskProject(String taskId) {
		return downloadAllTaskProjectRepository.listTaskProject(taskId);
	}
	
	/**
	 * Rows are streamed through the handler into the map. When two rows share a project id, the
	 * later one replaces the earlier.
	 */
	public Map<String, DownloadAllTaskProject> mapTaskProject(String taskId) {
		
		Map<String, DownloadAllTaskProject> mapProject = new HashMap<>();
		
		ResultHandler<DownloadAllTaskProject> handler = (resultContext) -> {
			DownloadAllTaskProject tp = resultContext.getResultObject();
			mapProject.put(tp.getId().getProjectId(), tp);
		};
		
		downloadAllTaskProjectRepository.listTaskProject(taskId, handler);
		return mapProject;
	}

	public void listTaskProject(String taskId, ResultHandler<DownloadAllTaskProject> handler) {
		downloadAllTaskProjectRepository.listTaskProject(taskId, handler);
	}

	/**
	 * Spring calls this once injection is complete, so the repository is available here.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// Set running task as canceled on program startup
		cancelRunning();
	}

}
