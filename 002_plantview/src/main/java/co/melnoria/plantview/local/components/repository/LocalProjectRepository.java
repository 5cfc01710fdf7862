/*
 * Mapper for locally stored project data (owners, companies, accounts, writers and shares), read
 * and written under a partition key. Besides plain list, select, insert and delete calls, each
 * synchronised entity has a group named for a temporary table, a bulk insert into it, a merge, and
 * for most an obsolete or not-used cleanup. The declare, drop and merge methods take no arguments,
 * while each bulk insert takes the partition key and a list. A last group copies auxiliary project
 * data from one partition key to another.
 */
package co.melnoria.plantview.local.components.repository;

import co.melnoria.projects.domain.ProjectAccount;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.projects.domain.ProjectShared;
import co.melnoria.projects.domain.ProjectWriter;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface LocalProjectRepository {

    /**
     * MyBatis fills each row into a LinkedHashMap keyed by column label, which keeps the keys in
     * the order they were added.
     */
    List<LinkedHashMap<String, Object>> listLocalProjectIdByOwnerIdentity(@Param("partitionKey") String partitionKey);
    List<String> listLocalIdentityIdByProjectId(@Param("projectId") String projectId);

    /**
     * Rows here are maps of String values rather than Object, so each column is expected to arrive
     * as text.
     */
    List<LinkedHashMap<String, String>> listLocalProjectIdNotInUserAgentList(@Param("userAgentId") String userAgentId);

    /**
     * These five queries all take partitionKey and projectId; the variants add a free-form filter,
     * a bucket and element hash pair, a hotspot id, or a hotspot id plus a list of owner ids.
     */
    List<ProjectCompany> listProjectCompanyShareOwner(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
    List<ProjectCompany> listProjectCompanyShareOwnerWithExclusion(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("filter") String filter);
    List<ProjectCompany> listProjectCompanyShareOwnerByBucketElementExclusion(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("bucketHash") String bucketHash, @Param("bucketElementHash") String bucketElementHash);
    List<ProjectCompany> listProjectCompanyShareOwnerByProjectHotspotExclusion(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId);
    List<ProjectCompany> listProjectCompanyShareOwnerByProjectHotspotExclusionOwnerIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId, @Param("ids") List<String> ids);

    List<ProjectCompany> listProjectCompanies(@Param("partitionKey") String partitionKey);
    ProjectCompany selectProjectCompany(@Param("partitionKey") String partitionKey, @Param("companyId") String companyId);
    void insertProjectCompany(@Param("partitionKey") String partitionKey, @Param("company") ProjectCompany company);
    void deleteProjectCompany(@Param("partitionKey") String partitionKey, @Param("companyId") String companyId);

    List<ProjectWriter> listProjectWriters(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);

    List<ProjectShared> listProjectShared(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
    List<ProjectShared> listProjectSharedByOwnerId(@Param("partitionKey") String partitionKey, @Param("ownerId") String ownerId);
    ProjectShared selectProjectSharedByOwnerIdentity(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);

    /**
     * The whole list of shares goes in one call, together with the partition key.
     */
    void bulkInsertProjectShared(@Param("partitionKey") String partitionKey, @Param("shares") List<ProjectShared> shares);
    void truncateProjectShared(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
    void truncateProjectSharedByOnwerId(@Param("partitionKey") String partitionKey, @Param("ownerId") String ownerId);


    /**
     * These take no parameters; in this group only the bulk insert receives the partition key.
     */
    void declareProjectSyncDataTempTable();
    void dropProjectSyncDataTempTable();
    void bulkInsertProjectSyncDataTemp(@Param("partitionKey") String partitionKey, @Param("projects") List<ProjectOwned> projects);
    void mergeProjectSyncData();

    void declareProjectCompanySyncDataTempTable();
    void dropProjectCompanySyncDataTempTable();
    void bulkInsertProjectCompanySyncDataTemp(@Param("partitionKey") String partitionKey, @Param("companies") List<ProjectCompany> companies);
    void mergeProjectCompanySyncData();
    /**
     * Takes only the partition key, while the share and writer cleanups also take a project id.
     */
    void obsoleteProjectCompanySyncData(@Param("partitionKey") String partitionKey);
    void truncateProjectCompany(@Param("partitionKey") String partitionKey);
    /**
     * For a mapped update or delete statement MyBatis returns the number of affected rows as this
     * int.
     */
    int deleteProjectCompanyNotUsed(@Param("partitionKey") String partitionKey);

    List<ProjectAccount> listProjectAccount(@Param("partitionKey") String partitionKey);

    void declareProjectAccountSyncDataTempTable();
    void dropProjectAccountSyncDataTempTable();
    void bulkInsertProjectAccountSyncDataTemp(@Param("partitionKey") String partitionKey, @Param("accounts") List<ProjectAccount> accounts);
    void mergeProjectAccountSyncData();
    void obsoleteProjectAccountSyncData(@Param("partitionKey") String partitionKey);
    void truncateProjectAccount(@Param("partitionKey") String partitionKey);
    int deleteProjectAccountNotUsed(@Param("partitionKey") String partitionKey);


    void declareProjectShareSyncDataTempTable();
    void dropProjectShareSyncDataTempTable();
    void bulkInsertProjectShareSyncDataTemp(@Param("partitionKey") String partitionKey, @Param("shares") List<ProjectShared> shares);
    void mergeProjectShareSyncData();
    /**
     * demoMode is passed only to the share cleanup, as an extra parameter beside the partition key
     * and project id.
     */
    void obsoleteProjectShareSyncData(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("demoMode") boolean demoMode);
    int deleteProjectSharedNotUsed(@Param("partitionKey") String partitionKey);


    void declareProjectWriterSyncDataTempTable();
    void dropProjectWriterSyncDataTempTable();
    void bulkInsertProjectWriterSyncDataTemp(@Param("partitionKey") String partitionKey, @Param("writers") List<ProjectWriter> writers);
    void mergeProjectWriterSyncData();
    void obsoleteProjectWriterSyncData(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);



    /**
     * Returns matching partition keys as plain strings; the table to look in arrives as a
     * parameter next to the project id.
     */
    List<String> listAuxPartitionKeyByMissingProject(@Param("table") String table, @Param("projectId") String projectId);

    /**
     * Each auxiliary merge and obsolete call takes a source partition key, a target partition key
     * and the project id.
     */
    void mergeAuxProjectSettingsData(@Param("fromPartitionKey") String fromPartitionKey, @Param("toPartitionKey") String toPartitionKey, @Param("projectId") String projectId);
    void mergeAuxProjectFilterData(@Param("fromPartitionKey") String fromPartitionKey, @Param("toPartitionKey") String toPartitionKey, @Param("projectId") String projectId);
    void mergeAuxProjectPresetData(@Param("fromPartitionKey") String fromPartitionKey, @Param("toPartitionKey") String toPartitionKey, @Param("projectId") String projectId);
    void obsoleteAuxProjectPresetData(@Param("fromPartitionKey") String fromPartitionKey, @Param("toPartitionKey") String toPartitionKey, @Param("projectId") String projectId);

}
