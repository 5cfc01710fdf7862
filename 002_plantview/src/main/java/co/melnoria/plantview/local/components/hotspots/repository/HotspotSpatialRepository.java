/*
 * MyBatis mapper for reading where hotspots sit in space. It covers single spatial records, lists
 * around a hotspot or an element, and older static hotspot records along with an existence check.
 * Every query is scoped by partition key and project id. All the list queries also take an
 * exclusion id. Each argument is bound under its @Param name for the statement that MyBatis
 * attaches to the method.
 */
package co.melnoria.plantview.local.components.hotspots.repository;

import co.melnoria.projects.domain.BaseProjectElementSpatialHotspot;
import co.melnoria.projects.domain.ProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementSpatialHotspot;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface HotspotSpatialRepository {

	/**
	 * MyBatis returns null when no row matches and throws when more than one does, so the
	 * partition, project, element, hotspot and coordinates ids together must pick at most one
	 * record.
	 */
	ProjectElementSpatialHotspot selectProjectElementSpatialHotspot(@Param("partitionKey") String partitionKey,
	                                                                @Param("projectId") String projectId,
	                                                                @Param("elementUuid") String elementUuid,
	                                                                @Param("hotspotId") String hotspotId,
	                                                                @Param("coordsId") String coordsId);

	/**
	 * The distance is passed through as a plain int. As with every list method here, MyBatis
	 * yields an empty list rather than null when nothing matches.
	 */
	List<BaseProjectElementSpatialHotspot> listBaseProjectElementSpatialHotspotByHotspotId(@Param("partitionKey") String partitionKey,
	                                                                                       @Param("projectId") String projectId,
	                                                                                       @Param("exclusionId") String exclusionId,
	                                                                                       @Param("hotspotId") String hotspotId,
	                                                                                       @Param("distance") int distance);

	/**
	 * Same scoping and distance as the hotspot-id listing, keyed by element uuid instead, and it
	 * returns full spatial hotspot records.
	 */
	List<ProjectElementSpatialHotspot> listProjectElementSpatialHotspotByElementId(@Param("partitionKey") String partitionKey,
	                                                                               @Param("projectId") String projectId,
	                                                                               @Param("exclusionId") String exclusionId,
	                                                                               @Param("elementUuid") String elementUuid,
	                                                                               @Param("distance") int distance);

	/**
	 * located is a Boolean, so callers may pass null as well as true or false; the statement
	 * decides what each value selects.
	 */
	List<ProjectElementHotspot> listProjectElementStaticHotspotsLegacy(@Param("partitionKey") String partitionKey,
	                                                                   @Param("projectId") String projectId,
	                                                                   @Param("exclusionId") String exclusionId,
	                                                                   @Param("hotspotId") String hotspotId,
	                                                                   @Param("located") Boolean located);

	/**
	 * Takes the scope of the legacy listing without the exclusion and hotspot ids and returns a
	 * primitive boolean.
	 */
	boolean existProjectElementStaticHotspotsLegacy(@Param("partitionKey") String partitionKey,
	                                                @Param("projectId") String projectId,
	                                                @Param("located") Boolean located);

}
