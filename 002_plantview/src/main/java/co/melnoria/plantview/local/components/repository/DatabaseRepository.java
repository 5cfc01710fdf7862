/*
 * Issues database backup statements to a given target path, in a blocking or a non-blocking form.
 */
package co.melnoria.plantview.local.components.repository;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

public interface DatabaseRepository {

    /**
     * MyBatis splices ${path} into the SQL text before execution, unlike #{}, which binds a
     * parameter.
     */
    @Update("BACKUP DATABASE TO '${path}' BLOCKING")
    void backup(@Param("path") String path);

    @Update("BACKUP DATABASE TO '${path}' NOT BLOCKING")
    void hotbackup(@Param("path") String path);

}
