/*
 * Spring service over the recap converter task element mapper; its only logic splits large inserts
 * into batches inside one transaction, and every other call passes straight through.
 */
package co.melnoria.plantview.local.components.recapconverter.service;

import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElement;
import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElementId;
import co.melnoria.plantview.local.components.recapconverter.repository.RecapConverterTaskElementRepository;

import java.util.List;

import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RecapConverterTaskElementService {

	/**
	 * Largest slice handed to one insert statement.
	 */
	private static final int BULK_SIZE = 500;

	@Autowired
	private RecapConverterTaskElementRepository repository;

	@Transactional
	public void insertTaskElements(List<RecapConverterTaskElement> elements) {
		// Example: 1,200 elements give slices 0–500, 500–1000 and 1000–1200, and an empty list
		// runs no statement. All slices share one transaction, so a runtime exception from any
		// slice rolls back the earlier ones.
		for (int i = 0; i < elements.size(); i += BULK_SIZE) {
			repository.insertTaskElements(elements.subList(i, Math.min(elements.size(), i + BULK_SIZE)));
		}
	}

	@Transactional
	public void updateTaskElement(RecapConverterTaskElement element) {
		repository.updateTaskElement(element);
	}

	/**
	 * Not transactional; rows are pushed to the handler as they are read.
	 */
	public void listTaskElement(String taskId, ResultHandler<RecapConverterTaskElement> handler) {
		repository.listTaskElement(taskId, handler);
	}

	public RecapConverterTaskElement selectTaskElement(RecapConverterTaskElementId id) {
		return repository.selectTaskElement(id);
	}
}
