/*
 * Declares the MyBatis mapper that stores and reads the per-element records of analysis tasks. The
 * SQL lives in the matching XML, so each @Param name must match the name its statement uses. Reads
 * come either as lists or as a row-by-row stream through a ResultHandler.
 */
package co.melnoria.plantview.local.components.analyzer.repository;

import co.melnoria.plantview.local.components.analyzer.domain.AnalyzerTaskElement;
import co.melnoria.tasks.domain.util.TaskElementId;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;

/**
 * Statements in AnalyzerTaskElementRepository.xml (same package path under resources).
 */
public interface AnalyzerTaskElementRepository {

	void insertTaskElements(@Param("elements") List<AnalyzerTaskElement> elements);

	void updateTaskElement(AnalyzerTaskElement element);

	/**
	 * Returns nothing: each row is handed to the handler as it is read, so a task with many
	 * elements is never held in one list.
	 */
	void listTaskElement(@Param("taskId") String taskId, ResultHandler<AnalyzerTaskElement> handler);

	List<AnalyzerTaskElement> listTaskElementUpdated(@Param("taskId") String taskId);

	/**
	 * The onlyUpdates flag is passed to the statement unchanged.
	 */
	List<String> listTaskId(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("onlyUpdates") boolean onlyUpdates);

	AnalyzerTaskElement selectTaskElement(TaskElementId id);
}
