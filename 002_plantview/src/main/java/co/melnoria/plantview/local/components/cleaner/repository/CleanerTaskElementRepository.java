/*
 * MyBatis mapper for cleaner task element rows, with an insert for many rows and an update for
 * one.
 */
package co.melnoria.plantview.local.components.cleaner.repository;

import co.melnoria.plantview.local.components.cleaner.domain.CleanerTaskElement;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Statements in CleanerTaskElementRepository.xml (same package path under resources).
 */
public interface CleanerTaskElementRepository {

	/**
	 * The list is bound under the name "elements". CleanerTaskElementService sends it in batches
	 * of at most 500.
	 */
	void insertTaskElements(@Param("elements") List<CleanerTaskElement> elements);

	void updateTaskElement(CleanerTaskElement element);
}
