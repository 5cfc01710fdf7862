/*
 * MyBatis mapper for storage task elements: a batch insert, a single-row update, a per-task
 * listing streamed to a handler, and a lookup by id.
 */
package co.melnoria.plantview.local.components.storage.repository;

import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.tasks.domain.util.TaskElementId;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;

/**
 * Statements in StorageTaskElementRepository.xml (same package path under resources).
 */
public interface StorageTaskElementRepository {

	/**
	 * The list is bound as "elements" for the XML statement; StorageTaskElementService passes at
	 * most 500 elements per call.
	 */
	void insertTaskElements(@Param("elements") List<StorageTaskElement> elements);

	void updateTaskElement(StorageTaskElement element);

	/**
	 * Rows are pushed to the handler one at a time instead of being returned as a list, so a large
	 * task is never held in memory all at once.
	 */
	void listTaskElement(@Param("taskId") String taskId, ResultHandler<StorageTaskElement> handler);

	StorageTaskElement selectTaskElement(TaskElementId id);
}
