/*
 * Service over the E57PVZ element mapper used by the engine. Inserts go in batches of at most
 * BULK_SIZE within one transaction, updates touch one row each, and reads pass straight through.
 */
package co.melnoria.plantview.local.components.e57pvz.service;

import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElement;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElementId;
import co.melnoria.plantview.local.components.e57pvz.repository.E57PvzTaskElementRepository;

import java.util.List;

import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class E57PvzTaskElementService {

	private static final int BULK_SIZE = 500;

	@Autowired
	private E57PvzTaskElementRepository repository;

	@Transactional
	public void insertTaskElements(List<E57PvzTaskElement> elements) {
		// Elements are sent as given, with no deduplication. For example, 1,000 elements make two
		// calls of 500, and an empty list makes none.
		for (int i = 0; i < elements.size(); i += BULK_SIZE) {
			repository.insertTaskElements(elements.subList(i, Math.min(elements.size(), i + BULK_SIZE)));
		}
	}

	@Transactional
	public void updateTaskElement(E57PvzTaskElement element) {
		repository.updateTaskElement(element);
	}

	/**
	 * Not transactional here. The handler receives each row as the mapper reads it.
	 */
	public void listTaskElement(String taskId, ResultHandler<E57PvzTaskElement> handler) {
		repository.listTaskElement(taskId, handler);
	}

	public E57PvzTaskElement selectTaskElement(E57PvzTaskElementId id) {
		return repository.selectTaskElement(id);
	}
}
