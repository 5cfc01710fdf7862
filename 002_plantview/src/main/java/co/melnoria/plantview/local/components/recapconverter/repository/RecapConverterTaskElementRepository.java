/*
 * MyBatis mapper for recap converter task elements: a bulk insert, a single update, a select by
 * id, and a listing per task that hands each row to a ResultHandler instead of returning a list.
 */
package co.melnoria.plantview.local.components.recapconverter.repository;

import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElement;
import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElementId;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;

/**
 * Statements in RecapConverterTaskElementRepository.xml (same package path under resources).
 */
public interface RecapConverterTaskElementRepository {

	/**
	 * The list is bound under the name "elements"; the service calls this with slices of at most
	 * 500.
	 */
	void insertTaskElements(@Param("elements") List<RecapConverterTaskElement> elements);

	void updateTaskElement(RecapConverterTaskElement element);

	/**
	 * Rows go to the handler one at a time and nothing is returned, so a whole task's elements
	 * never have to sit in one list.
	 */
	void listTaskElement(@Param("taskId") String taskId, ResultHandler<RecapConverterTaskElement> handler);

	RecapConverterTaskElement selectTaskElement(RecapConverterTaskElementId id);
}
