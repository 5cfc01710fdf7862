/*
 * MyBatis mapper for moving hotspots in and out of a project. Each argument is bound under its
 * @Param name for the statement that MyBatis attaches to the method. HotspotImportHandler calls
 * the staging methods in a set order: declare the imported-hotspot table, bulk insert into it,
 * merge it into the project, and drop it. Only after that does it read the statistics. The export
 * methods come in pairs, and the void form hands each row to a ResultHandler as it is read instead
 * of building the whole list.
 */
package co.melnoria.plantview.local.components.hotspots.repository;

import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;
import co.melnoria.projects.domain.BaseProjectElementHotspot;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;

public interface HotspotExchangeRepository {

	/**
	 * The query text is passed as a bound parameter, and its rows go to the given handler instead
	 * of being returned.
	 */
	void query(@Param("query") String query, ResultHandler<?> resultHandler);

	void declareImportedHotspotTable();

	/**
	 * Receives the lists that BulkStatement hands to the import handler's lambda, so one call may
	 * carry only part of an import.
	 */
	void bulkInsertImportedHotspot(@Param("hotspots") List<ImportedHotspot> hotspots);

	/**
	 * The update date passed here is the same one later given to selectImportStats, which lets the
	 * statistics refer to this merge.
	 */
	void mergeProjectHotspot(@Param("partitionKey") String partitionKey,
							 @Param("projectId") String projectId,
							 @Param("updateDate") Date updateDate);

	void dropImportedHotspotTable();

	/**
	 * Used by placeHotspot in chunks, under the partition key of its context.
	 */
	void bulkInsertProjectElementHotspot(@Param("partitionKey") String partitionKey,
										 @Param("hotspots") List<BaseProjectElementHotspot> hotspots);

	/**
	 * The import handler reads the created and updated keys of this map. It treats a null map as
	 * zero of each.
	 */
	LinkedHashMap<String, Object> selectImportStats(@Param("partitionKey") String partitionKey,
														   @Param("projectId") String projectId,
														   @Param("updateDate") Date updateDate);



	/**
	 * Returns every export row at once. A LinkedHashMap keeps keys in the order they were put.
	 */
	List<LinkedHashMap<String, Object>> exportHotspots(@Param("partitionKey") String partitionKey,
													   @Param("projectId") String projectId,
													   @Param("hotspotIds") List<String> hotspotIds,
													   @Param("exclusionId") String exclusionId);



	/**
	 * Streaming form used by the CSV export service: each row map goes to the handler as it is
	 * read.
	 */
	void exportHotspots(@Param("partitionKey") String partitionKey,
							   @Param("projectId") String projectId,
							   @Param("hotspotIds") List<String> hotspotIds,
							   @Param("exclusionId") String exclusionId,
							   ResultHandler<LinkedHashMap<String, Object>> handler);

	List<LinkedHashMap<String, Object>> exportHotspotsByElementUuid(@Param("partitionKey") String partitionKey,
													   @Param("projectId") String projectId,
													   @Param("elementUuid") String elementUuid,
													   @Param("exclusionId") String exclusionId);



	/**
	 * Streaming form used for the export of a single element uuid.
	 */
	void exportHotspotsByElementUuid(@Param("partitionKey") String partitionKey,
												   @Param("projectId") String projectId,
												   @Param("elementUuid") String elementUuid,
												   @Param("exclusionId") String exclusionId,
												   ResultHandler<LinkedHashMap<String, Object>> handler);

	/**
	 * The export service reads the HOTSPOT_ID and NAME keys of each row.
	 */
	List<LinkedHashMap<String, Object>> exportHotspotTags(@Param("partitionKey") String partitionKey,
											  @Param("projectId") String projectId,
											  @Param("exclusionId") String exclusionId);

	void exportHotspotTags(@Param("partitionKey") String partitionKey,
										  @Param("projectId") String projectId,
										  @Param("exclusionId") String exclusionId,
										  ResultHandler<LinkedHashMap<String, Object>> handler);

}
