/*
 * Wraps the analysis task element mapper. Writes run in Spring transactions, and large inserts are
 * cut into fixed-size batches. Reads go straight to the mapper, and listTaskElement streams rows
 * to a handler instead of returning a list.
 */
package co.melnoria.plantview.local.components.analyzer.service;

import co.melnoria.plantview.local.components.analyzer.domain.AnalyzerTaskElement;
import co.melnoria.plantview.local.components.analyzer.repository.AnalyzerTaskElementRepository;
import co.melnoria.tasks.domain.util.TaskElementId;

import java.util.List;

import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AnalyzerTaskElementService {

	/**
	 * The largest number of elements sent in one insert statement.
	 */
	private static final int BULK_SIZE = 500;

	@Autowired
	private AnalyzerTaskElementRepository repository;

	@Transactional
	public void insertTaskElements(List<AnalyzerTaskElement> elements) {
		// For example, 1,234 elements give three calls with sublists 0–500, 500–1000 and
		// 1000–1234. All of them run in one transaction, so a failing batch rolls back the earlier
		// ones. An empty list makes no call.
		for (int i = 0; i < elements.size(); i += BULK_SIZE) {
			repository.insertTaskElements(elements.subList(i, Math.min(elements.size(), i + BULK_SIZE)));
		}
	}

	@Transactional
	public void updateTaskElement(AnalyzerTaskElement element) {
		repository.updateTaskElement(element);
	}

	/**
	 * Has no transaction annotation: the handler is called for each row while the mapper call is
	 * still running.
	 */
	public void listTaskElement(String taskId, ResultHandler<AnalyzerTaskElement> handler) {
		repository.listTaskElement(taskId, handler);
	}

	/**
	 * Elements an analysis added or updated.
	 */
	public List<AnalyzerTaskElement> listTaskElementUpdated(String analysisId) {
		return repository.listTaskElementUpdated(analysisId);
	}

	/**
	 * Ids of the project's analyses that recorded elements (with onlyUpdates: added or updated ones).
	 */
	public List<String> listTaskId(String partitionKey, String projectId, boolean onlyUpdates) {
		return repository.listTaskId(partitionKey, projectId, onlyUpdates);
	}

	public AnalyzerTaskElement selectTaskElement(TaskElementId id) {
		return repository.selectTaskElement(id);
	}
}
