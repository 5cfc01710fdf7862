/*
 * Mapper for per-partition project import records: insert, delete, single and list reads, and a
 * count.
 */
package co.melnoria.plantview.local.components.repository;

import co.melnoria.plantview.local.components.domain.ProjectImport;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface ProjectImportRepository {

    /**
     * pimport is the name the statement uses to reach the ProjectImport's properties.
     */
    void insertProjectImport(@Param("partitionKey") String partitionKey, @Param("pimport") ProjectImport projectImport);
    void deleteProjectImport(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);

    ProjectImport selectProjectImport(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
    List<ProjectImport> listProjectImport(@Param("partitionKey") String partitionKey);


    /**
     * count(*) always yields one row, so a partition with no imports returns 0 rather than failing
     * on the primitive long.
     */
    @Select("SELECT count(*) from projects_imports WHERE partition_key=#{partitionKey}")
    long countProjectImport(@Param("partitionKey") String partitionKey);


}
