/*
 * Stores, disables and reads project path records, keyed by partition key and project id.
 */
package co.melnoria.plantview.local.components.repository;

import co.melnoria.plantview.local.components.domain.ProjectPath;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ProjectPathRepository {

    /**
     * ppath is the prefix the statement uses for the ProjectPath's properties, as
     * #{ppath.property}.
     */
    void insertProjectPath(@Param("partitionKey") String partitionKey, @Param("ppath") ProjectPath projectPath);
    /**
     * Takes the same two keys as selectProjectPath, so the pair identifies the path being
     * disabled.
     */
    void disableProjectPath(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
    ProjectPath selectProjectPath(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
    List<ProjectPath> listProjectPath(@Param("partitionKey") String partitionKey);

}
