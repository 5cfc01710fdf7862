/*
 * Reads and writes the per-partition settings row, either one column at a time or as a whole
 * Settings object. The whole-row select aliases each column to a camelCase property so MyBatis can
 * fill Settings without a result map. Insert and update write the same six columns, with
 * partition_key as the key.
 */
package co.melnoria.plantview.local.components.repository;

import co.melnoria.plantview.local.components.domain.Settings;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface SettingsRepository {

    /**
     * Primitive return types here mean that a partition with no settings row, or a NULL column,
     * makes MyBatis throw rather than return false or 0.
     */
    @Select("SELECT scalypso_use_modeler FROM settings WHERE partition_key=#{partitionKey}")
    boolean isScalypsoUseModeler(@Param("partitionKey") String partitionKey);

    /**
     * With MyBatis's default enum handling the column holds the constant's name, and an unknown
     * name fails the conversion.
     */
    @Select("SELECT storage FROM settings WHERE partition_key=#{partitionKey}")
    Settings.StorageMode getStorage(@Param("partitionKey") String partitionKey);

    @Select("SELECT storage_number_of_threads FROM settings WHERE partition_key=#{partitionKey}")
    int getStorageNumberOfThreads(@Param("partitionKey") String partitionKey);

    @Select("SELECT minimal_ui FROM settings WHERE partition_key=#{partitionKey}")
    int getMinimalUi(@Param("partitionKey") String partitionKey);

    /**
     * The update changes only minimal_ui, and it matches no row if the partition has none, so
     * nothing is inserted.
     */
    @Update("UPDATE settings SET minimal_ui=#{minimalUi} WHERE partition_key=#{partitionKey}")
    void setMinimalUi(@Param("partitionKey") String partitionKey, @Param("minimalUi") int minimalUi);

    /**
     * Returns null when no row matches the partition key.
     */
    @Select("SELECT scalypso_use_modeler AS scalypsoUseModeler, storage, storage_number_of_threads AS storageNumberOfThreads, minimal_ui AS minimalUi, multiple_windows AS multipleWindows, multiple_windows_name AS multipleWindowsName FROM settings WHERE partition_key=#{partitionKey}")
    Settings select(@Param("partitionKey") String partitionKey);

    /**
     * Adding a Settings field means extending this insert, the update and the select together;
     * otherwise the new value is never written or read back.
     */
    @Insert("INSERT INTO settings (scalypso_use_modeler, storage, storage_number_of_threads, minimal_ui, multiple_windows, multiple_windows_name, partition_key) VALUES (#{settings.scalypsoUseModeler}, #{settings.storage}, #{settings.storageNumberOfThreads}, #{settings.minimalUi}, #{settings.multipleWindows}, #{settings.multipleWindowsName}, #{partitionKey})")
    void insert(@Param("partitionKey") String partitionKey, @Param("settings") Settings settings);

    @Update("UPDATE settings SET scalypso_use_modeler=#{settings.scalypsoUseModeler}, storage=#{settings.storage}, storage_number_of_threads=#{settings.storageNumberOfThreads}, minimal_ui=#{settings.minimalUi}, multiple_windows=#{settings.multipleWindows}, multiple_windows_name=#{settings.multipleWindowsName} WHERE partition_key=#{partitionKey}")
    void update(@Param("partitionKey") String partitionKey, @Param("settings") Settings settings);

    /**
     * Removes the partition's row, after which the primitive single-column getters above throw for
     * that partition.
     */
    @Delete("DELETE FROM settings WHERE partition_key=#{partitionKey}")
    void delete(@Param("partitionKey") String partitionKey);

}
