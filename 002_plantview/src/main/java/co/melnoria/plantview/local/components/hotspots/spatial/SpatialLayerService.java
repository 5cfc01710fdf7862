/*
 * Resolves and caches SpatialLayer objects for one merged project. A layer is found either by its
 * own uuid or through a child element's parent. Each layer is built from its node and the zoomify
 * options resolved for that node. The cache lives as long as this object, so a layer node is
 * loaded and built at most once per key.
 */
package co.melnoria.plantview.local.components.hotspots.spatial;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.zoomify.ZoomifyConfig;
import co.melnoria.plantview.local.components.zoomify.service.ZoomifyService;
import co.melnoria.projects.domain.ProjectElementNode;

import java.util.HashMap;
import java.util.Map;

public class SpatialLayerService {
	
	private final ProjectMerged merged;
	private final ProjectElementService elementService;
	private final ZoomifyService zoomifyService;
	/**
	 * Both lookups share this map, so a key is either a layer uuid or a child uuid. Whichever call
	 * caches a uuid first decides what later calls with that uuid receive.
	 */
	private final Map<String, SpatialLayer> cache = new HashMap<>();

	public SpatialLayer getLayerByUuid(String layerUuid) {
		return cache.computeIfAbsent(
			layerUuid, 
			uuid -> {
				// If the builder returns null, computeIfAbsent stores nothing, so the lookup runs
				// again on the next call.
				ProjectElementNode layer = elementService.selectProjectElementNode(merged, layerUuid);
				return buildSpatialLayer(layer);
			});
	}
	
	public SpatialLayer getLayerByChildUuid(String childUuid) {
		return cache.computeIfAbsent(
			childUuid, 
			uuid -> {
				// The cache entry is keyed by the child uuid but holds the parent layer, so two
				// children of one layer each build their own SpatialLayer.
				ProjectElementNode layer = elementService.selectProjectElementParentNode(merged, childUuid);
				return buildSpatialLayer(layer);
			});
	}
	
	private SpatialLayer buildSpatialLayer(ProjectElementNode layer) {
		ZoomifyConfig zoomifyConfig = zoomifyService.resolveElementNodeConfiguration(merged, layer);
		// The zoomify configuration is resolved for this node, and only its options go into the
		// layer.
		return new SpatialLayer(layer, zoomifyConfig.getOptions());
	}
	
	public SpatialLayerService(
			ProjectMerged merged, 
			ProjectElementService elementService, 
			ZoomifyService zoomifyService) {
		super();
		this.merged = merged;
		this.elementService = elementService;
		this.zoomifyService = zoomifyService;
	}
	
	public static SpatialLayerService with(
			ProjectMerged merged, 
			ProjectElementService elementService, 
			ZoomifyService zoomifyService) {
		return new SpatialLayerService(merged, elementService, zoomifyService);
	}

}
