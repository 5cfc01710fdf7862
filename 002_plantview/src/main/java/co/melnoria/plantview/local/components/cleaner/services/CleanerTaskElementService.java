/*
 * Persists cleaner task elements through the mapper. Inserts are deduplicated by id and sent in
 * batches of at most BULK_SIZE rows within one transaction. Updates touch one row at a time as a
 * run progresses.
 */
package co.melnoria.plantview.local.components.cleaner.services;

import co.melnoria.plantview.local.components.cleaner.domain.CleanerTaskElement;
import co.melnoria.plantview.local.components.cleaner.repository.CleanerTaskElementRepository;
import co.melnoria.tasks.domain.util.TaskElementId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CleanerTaskElementService {

	private static final int BULK_SIZE = 500;

	@Autowired
	private CleanerTaskElementRepository repository;

	/**
	 * Stores each element once (an element collected twice, e.g. unused and changed, has one row).
	 */
	@Transactional
	public void insertTaskElements(List<CleanerTaskElement> elements) {
		// putIfAbsent on a LinkedHashMap keeps the first element seen for each id and preserves
		// the original order.
		Map<TaskElementId, CleanerTaskElement> unique = new LinkedHashMap<>();
		elements.forEach(e -> unique.putIfAbsent(e.getId(), e));
		List<CleanerTaskElement> rows = new ArrayList<>(unique.values());
		// For example, 1,203 unique rows are sent as 500, 500 and 203. An empty list makes no
		// mapper call.
		for (int i = 0; i < rows.size(); i += BULK_SIZE) {
			repository.insertTaskElements(rows.subList(i, Math.min(rows.size(), i + BULK_SIZE)));
		}
	}

	@Transactional
	public void updateTaskElement(CleanerTaskElement element) {
		repository.updateTaskElement(element);
	}
}
