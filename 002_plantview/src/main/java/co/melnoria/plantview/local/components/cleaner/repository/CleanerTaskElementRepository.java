package co.melnoria.plantview.local.components.cleaner.repository;

import co.melnoria.plantview.local.components.cleaner.domain.CleanerTaskElement;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;

/**
 * Statements in CleanerTaskElementRepository.xml (same package path under resources).
 */
public interface CleanerTaskElementRepository {

	void insertTaskElements(@Param("elements") List<CleanerTaskElement> elements);

	void updateTaskElement(CleanerTaskElement element);

	void listTaskElement(@Param("taskId") String taskId, ResultHandler<CleanerTaskElement> handler);
}
