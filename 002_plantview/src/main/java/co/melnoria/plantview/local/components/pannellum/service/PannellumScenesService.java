/*
 * Builds the panorama scene data for a project view, running the independent lookups in parallel
 * on the inherited executor. mapScenes starts five lookups at once: the 3D shown map, the 3D
 * positions, the linked 3D positions, the exclusions and the downloaded set. It waits for all of
 * them, then walks the element nodes under a parent. Each node is stamped with its exclusions and
 * downloaded flag. Bubble nodes go to PannellumService for a scene config, and zoomify nodes are
 * collected as others. configureScenes applies the same stamping to an explicit list of node ids
 * and returns configs keyed by scene id. Both build one map of symlinked bucket elements up front,
 * so a link found there needs no separate lookup.
 */
package co.melnoria.plantview.local.components.pannellum.service;

import co.melnoria.components.system.thread.AbstractExecutorService;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.pannellum.BaseConfig;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Position;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.repository.ProjectsRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PannellumScenesService extends AbstractExecutorService {

	protected static final Logger logger = LoggerFactory.getLogger(PannellumScenesService.class);

	@Autowired
	private PannellumService pannellumService;

	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private ProjectsRepository projectsRepository;

	/**
	 * Sets the thread-name prefix and core pool size fields inherited from
	 * AbstractExecutorService; the executor handed to every supplyAsync call below comes from that
	 * base class.
	 */
	public PannellumScenesService() {
		super();
		this.poolPrefix = "scenes-";
		this.corePoolSize = 12;
	}

	/**
	 * Returns a map with exactly five keys: scenes (resolved BaseConfig list), others (zoomify
	 * nodes), shown3dMap, position3dMap and linkedPosition3dMap. A failure in any background
	 * lookup surfaces as ExecutionException.
	 */
	public Map<String, Object> mapScenes(ProjectMerged projectMerged,
			BaseProjectElement.ProjectElementId parentElementId) throws InterruptedException, ExecutionException{

		List<BaseConfig> scenes = new ArrayList<>();
		List<ProjectElementNode> others = new ArrayList<>();

		// All five tasks are submitted before any get, so the lookups overlap instead of running
		// back to back.
		CompletableFuture<Map<String, List<String>>> shown3dMapTask = CompletableFuture.supplyAsync(
				() -> elementService.mapProjectElement3DShownByParent(projectMerged.getPartitionKey(),
						parentElementId.getProjectId(), parentElementId.getUuid()), executor);
		CompletableFuture<Map<String, Map<String, Position>>> position3dMapTask = CompletableFuture.supplyAsync(
				() -> elementService.mapProjectElement3DPositionByParent(projectMerged.getPartitionKey(),
						parentElementId.getProjectId(), parentElementId.getUuid()), executor);
		CompletableFuture<Map<String, Map<String, Position>>> linkedPosition3dMapTask = CompletableFuture.supplyAsync(
				() -> elementService.mapProjectElement3DLinkedPositionByParent(projectMerged.getPartitionKey(),
						parentElementId.getProjectId(), parentElementId.getUuid()), executor);
		CompletableFuture<Map<BucketElementId, List<ProjectCompany>>> exclusionMapTask = CompletableFuture
				.supplyAsync(() -> elementService.mapBucketElementExclusion(projectMerged), executor);
		CompletableFuture<Set<BucketElementId>> downloadedSetTask = CompletableFuture
				.supplyAsync(() -> elementService.bucketElementDownloadedSet(projectMerged.getPartitionKey(), projectMerged.getId()), executor);

		// Every result is awaited here, including the 3D maps that are only needed at return, so a
		// failing lookup aborts the call before any node is read.
		Map<BucketElementId, List<ProjectCompany>> exclusionMap = exclusionMapTask.get();
		Set<BucketElementId> downloadedSet = downloadedSetTask.get();
		Map<String, List<String>> shown3dMap = shown3dMapTask.get();
		Map<String, Map<String, Position>> position3dMap = position3dMapTask.get();
		Map<String, Map<String, Position>> linkedPosition3dMap = linkedPosition3dMapTask.get();

		// Each symlinked element receives its exclusion list, null when it has none; toMap throws
		// IllegalStateException if two elements share an id.
		Map<BucketElementId, BucketElement> symlinkMap = elementService
				.listBucketElementSymlinked(projectMerged)
				.stream()
				.map(be -> {
					be.setExclusions(exclusionMap.get(be.getId()));
					return be;
				})
				.collect(Collectors.toMap(BaseBucketElement::getId, Function.identity()));


		projectsRepository.listProjectElementNode(projectMerged.getPartitionKey(), parentElementId, null,
				projectMerged.getExclusionId(), resultContext -> {

					ProjectElementNode node = resultContext.getResultObject();

					// exclusionMap.get yields null for elements without exclusions, and that null
					// is passed on as is.
					elementService.setBucketElementExclusionToElementNode(node,
							exclusionMap.get(node.getBucketElement().getId()));
							
					elementService.setBucketElementDownloadedToElementNode(node,
							downloadedSet.contains(node.getBucketElement().getId()));

					// Nodes with no location or an invalid plane end up in neither list; a node
					// that is both bubble and zoomify counts only as a scene, because the bubble
					// check comes first.
					if (Objects.nonNull(node.getLocation()) && node.getLocation().isValidPlane()) {
						if (MimeTypes.hasBubble(node.getBucketElement())) {
							BaseConfig pannellum = pannellumService.resolveConfiguration(projectMerged, node, symlinkMap);
							// resolveConfiguration returns null for mime types it cannot render,
							// such as a scan without tiles or a usable link, and those nodes are
							// dropped silently.
							if (pannellum != null) {
								scenes.add(pannellum);
							}
						}
						else if (MimeTypes.hasZoomify(node.getBucketElement())) {
							others.add(node);
						}
					}
	
				});

		// Despite its name, this map carries the bubble scenes and the 3D maps as well as the
		// zoomify nodes.
		Map<String, Object> zoomifyScenes = new HashMap<>();
		zoomifyScenes.put("scenes", scenes);
		zoomifyScenes.put("others", others);
		zoomifyScenes.put("shown3dMap", shown3dMap);
		zoomifyScenes.put("position3dMap", position3dMap);
		zoomifyScenes.put("linkedPosition3dMap", linkedPosition3dMap);
		return zoomifyScenes;
	}

	/**
	 * Same stamping and symlink map as mapScenes, but without the 3D lookups or zoomify nodes.
	 * Scene ids are node uuids, so a repeated id in sceneIds just overwrites the same entry.
	 */
	public Map<String, BaseConfig> configureScenes(ProjectMerged projectMerged, List<String> sceneIds) throws InterruptedException, ExecutionException {

		Map<String, BaseConfig> sceneMap = new HashMap<>();

		CompletableFuture<Map<BucketElementId, List<ProjectCompany>>> exclusionMapTask = CompletableFuture
				.supplyAsync(() -> elementService.mapBucketElementExclusion(projectMerged), executor);
		CompletableFuture<Set<BucketElementId>> downloadedSetTask = CompletableFuture
				.supplyAsync(() -> elementService.bucketElementDownloadedSet(projectMerged.getPartitionKey(), projectMerged.getId()), executor);

		Map<BucketElementId, List<ProjectCompany>> exclusionMap = exclusionMapTask.get();
		Set<BucketElementId> downloadedSet = downloadedSetTask.get();

		Map<BucketElementId, BucketElement> symlinkMap = elementService
				.listBucketElementSymlinked(projectMerged).stream()
				.map(be -> {
					be.setExclusions(exclusionMap.get(be.getId()));
					return be;
				})
				.collect(Collectors.toMap(BaseBucketElement::getId, Function.identity()));

		List<ProjectElementNode> nodes = projectsRepository.listProjectElementNodeByIds(projectMerged.getPartitionKey(),
				projectMerged.getId(), sceneIds);

		nodes.forEach(node -> {

			elementService.setBucketElementExclusionToElementNode(node,
					exclusionMap.get(node.getBucketElement().getId()));
					
			elementService.setBucketElementDownloadedToElementNode(node,
					downloadedSet.contains(node.getBucketElement().getId()));

			// Location, plane and bubble checks are combined here; nodes failing any of them are
			// skipped, with no others list kept.
			if (Objects.nonNull(node.getLocation()) && node.getLocation().isValidPlane() && MimeTypes.hasBubble(node.getBucketElement())) {
				BaseConfig sceneConfig = pannellumService.resolveConfiguration(projectMerged, node, symlinkMap);
				if (sceneConfig != null) {
					sceneMap.put(sceneConfig.getSceneId(), sceneConfig);
				}
			}

		});

		return sceneMap;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

}
