/*
 * A Spring service in front of StorageTaskElementRepository: inserts are split into chunks, writes
 * run in transactions, and reads pass straight through.
 */
package co.melnoria.plantview.local.components.storage.service;

import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.plantview.local.components.storage.repository.StorageTaskElementRepository;
import co.melnoria.tasks.domain.util.TaskElementId;

import java.util.List;

import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StorageTaskElementService {

	/**
	 * Number of rows per insert call, which keeps a single multi-row insert statement bounded in
	 * size.
	 */
	private static final int BULK_SIZE = 500;

	@Autowired
	private StorageTaskElementRepository repository;

	@Transactional
	public void insertTaskElements(List<StorageTaskElement> elements) {
		// Example: 1200 elements give three calls, with sublists [0,500), [500,1000) and
		// [1000,1200); an empty list makes no call. All chunks run in the one transaction, so a
		// runtime failure in a later chunk rolls back the chunks already inserted.
		for (int i = 0; i < elements.size(); i += BULK_SIZE) {
			repository.insertTaskElements(elements.subList(i, Math.min(elements.size(), i + BULK_SIZE)));
		}
	}

	@Transactional
	public void updateTaskElement(StorageTaskElement element) {
		repository.updateTaskElement(element);
	}

	/**
	 * Not transactional here; the handler is called for each row while the query is still running.
	 */
	public void listTaskElement(String taskId, ResultHandler<StorageTaskElement> handler) {
		repository.listTaskElement(taskId, handler);
	}

	public StorageTaskElement selectTaskElement(TaskElementId id) {
		return repository.selectTaskElement(id);
	}
}
