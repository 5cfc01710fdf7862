/*
 * MyBatis mapper for E57PVZ task element rows. It offers a batch insert, a single-row update, a
 * streaming list for one task and a lookup by key.
 */
package co.melnoria.plantview.local.components.e57pvz.repository;

import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElement;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElementId;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;

/**
 * Statements in E57PvzTaskElementRepository.xml (same package path under resources).
 */
public interface E57PvzTaskElementRepository {

	void insertTaskElements(@Param("elements") List<E57PvzTaskElement> elements);

	void updateTaskElement(E57PvzTaskElement element);

	/**
	 * Rows are passed one by one to the handler instead of being returned as a list, so a large
	 * task need not be held in memory at once.
	 */
	void listTaskElement(@Param("taskId") String taskId, ResultHandler<E57PvzTaskElement> handler);

	/**
	 * The id includes the scan index, so each scan is looked up on its own.
	 */
	E57PvzTaskElement selectTaskElement(E57PvzTaskElementId id);
}
