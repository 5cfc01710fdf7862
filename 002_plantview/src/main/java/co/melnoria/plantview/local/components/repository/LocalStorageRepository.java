/*
 * Mapper for locally kept storage elements per partition: a backup-table sequence for refreshing
 * bucket elements, listing queries, a downloaded check, and disk-usage reads and writes.
 */
package co.melnoria.plantview.local.components.repository;

import co.melnoria.storage.domain.StorageElement;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;

public interface LocalStorageRepository {

    /**
     * Only this declare step and the insert and update steps take a partition key; the drop takes
     * none.
     */
    void storageElementDeclareBucketElementBackup(@Param("partitionKey") String partitionKey);
    void storageElementDropBucketElementBackup();
    void storageElementInsertNew(@Param("partitionKey") String partitionKey);
    void storageElementUpdateChanged(@Param("partitionKey") String partitionKey);


    /**
     * downloaded is a boxed Boolean, so null reaches the statement as a value distinct from false.
     */
    List<StorageElement> listStorageElement(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("downloaded") Boolean downloaded, @Param("exclusionId") String exclusionId);
    /**
     * Shares its name with the list form, so MyBatis maps both to one statement id; this form
     * returns nothing and passes each row to the handler as it is read.
     */
    void listStorageElement(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("downloaded") Boolean downloaded, @Param("exclusionId") String exclusionId, ResultHandler<StorageElement> handler);

    List<StorageElement> listStorageElementWithoutDiskUsageByCompanyId(@Param("partitionKey") String partitionKey, @Param("companyId") String companyId);
    /**
     * Handler form of the company query, resolving to the same statement as the list overload
     * above.
     */
    void listStorageElementWithoutDiskUsageByCompanyId(@Param("partitionKey") String partitionKey, @Param("companyId") String companyId, ResultHandler<StorageElement> handler);

    /**
     * Primitive return type: a null result makes MyBatis throw instead of returning false.
     */
    boolean isStorageElementDownloaded(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("bucketHash") String bucketHash, @Param("bucketElementHash") String bucketElementHash);

    /**
     * The element is reached in the statement as #{se.property}.
     */
    void updateLocalStorageElementDiskUsage(@Param("partitionKey") String partitionKey, @Param("se") StorageElement storageElement);
    /**
     * Primitive long return: a null result, for example from an aggregate over no rows, makes
     * MyBatis throw instead of returning 0.
     */
    long selectLocalStorageDiskUsageByCompanyId(@Param("partitionKey") String partitionKey, @Param("companyId") String companyId);
    List<LinkedHashMap<String, Object>> listLocalStorageProjectDiskUsageByCompanyId(@Param("partitionKey") String partitionKey, @Param("companyId") String companyId);

}
