package co.melnoria.plantview.local.components.service;

import co.melnoria.components.jdbc.factory.UUIDFactory;
import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.components.string.StringComparators;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.service.HotspotSpatialLocationsService;
import co.melnoria.plantview.local.components.hotspots.service.HotspotSpatialPositionsService;
import co.melnoria.plantview.local.components.hotspots.service.HotspotSpatialService;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.positions.SpatialPositionsResponse;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.session.Comparators;
import co.melnoria.plantview.local.web.interceptor.BucketElementFunctions;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.BaseProjectElementSpatialHotspot;
import co.melnoria.projects.domain.BaseProjectHotspot;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.projects.domain.ProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotCoords;
import co.melnoria.projects.domain.ProjectHotspotLink;
import co.melnoria.projects.repository.ProjectsRepository;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProjectElementService implements ApplicationContextAware {

    @Autowired
    private HotspotSpatialService spatialService;
    @Autowired
    private HotspotSpatialLocationsService spatialLocationsService;
    @Autowired
    private HotspotSpatialPositionsService spatialPositionsService;
    @Autowired
    private ProjectsRepository projectsRepository;
    @Autowired
    private ProjectVtSettingsService settingsService;

    private BucketElementFunctions beFunc = new BucketElementFunctions();

    public List<BaseProjectElementHotspot> listBaseElementHotspotByElementId(final ProjectMerged projectMerged, final BaseProjectElement.ProjectElementId elementId) {
        final var self = self();
        // The repository list must be mutable, since spatial hotspots are appended and the list is
        // sorted in place.
        final var list = projectsRepository.listBaseProjectElementHotspotByElementId(projectMerged.getPartitionKey(), elementId, projectMerged.getExclusionId());
        var elementNode = self.selectProjectElementNode(projectMerged, elementId.getUuid());
        // Spatial positions are merged only for PVZ or VPZ elements. Even then, the element must
        // either not be a symlink or have scanLink enabled in the project settings.
        if ((MimeTypes.PVZ.is(elementNode.getBucketElement()) || MimeTypes.VPZ.is(elementNode.getBucketElement()))
                && (beFunc.noSymlink(elementNode.getBucketElement()) || settingsService.selectSettings(projectMerged).isScanLink())) {
            SpatialPositionsResponse positionsResponse = spatialPositionsService.findPositions(projectMerged, elementNode);
            list.addAll(positionsResponse.getElementHotspots());
        }
        // Operations on hotspots
        sortBaseHotspots(list);
        cleanBaseProjectHotspots(list);
        self.addProjectHotspotExclusionToProjectElementHotspots(projectMerged, list);
        // The downloaded flag on links is added last, after sorting, note removal and exclusion.
        self.addBucketElementDownloadedToHotspotLink(projectMerged.getPartitionKey(), projectMerged.getId(), list);
        return list;
    }

    public List<ProjectElementHotspot> listElementHotspotByElementId(final ProjectMerged projectMerged, final BaseProjectElement.ProjectElementId elementId) {
        // A null priority means no mime group is assigned to the hotspots.
        return self().listElementHotspotByElementId(projectMerged, elementId, null);
    }

    public List<ProjectElementHotspot> listElementHotspotByElementId(final ProjectMerged projectMerged, final BaseProjectElement.ProjectElementId elementId, final Integer mimeGroupPriority) {
        final var self = self();
        final var list = projectsRepository.listProjectElementHotspotByElementId(projectMerged.getPartitionKey(), elementId, projectMerged.getExclusionId());
        var elementNode = self.selectProjectElementNode(projectMerged, elementId.getUuid());
        // Unlike the base variant, this one merges spatial positions for every PVZ or VPZ element,
        // with no symlink or scanLink check. The positions get their yaw and pitch recomputed
        // before they are added.
        if (MimeTypes.PVZ.is(elementNode.getBucketElement()) || MimeTypes.VPZ.is(elementNode.getBucketElement())) {
            // Include spatial positions
            var positionsResponse = spatialPositionsService.findPositions(projectMerged, elementNode);
            List<ProjectElementHotspot> dynamicHotspots = spatialService.recomputeYawAndPitchForLinkedPanorama(projectMerged, elementNode, positionsResponse.getElementHotspots());
            list.addAll(dynamicHotspots);
        }
        // When no priority is given, mimeGroup stays null and sortBaseHotspots leaves each
        // hotspot's mime group untouched. Otherwise a single cloned group instance is shared by
        // every ProjectElementHotspot in the list.
        MimeGroup mimeGroup = Objects.nonNull(mimeGroupPriority) ? MimeTypes.Groups.HOTSPOTS.group().cloneWithPriority(mimeGroupPriority.intValue()) : null;
        // Tags and links are attached before the sort below so that
        // sortBaseProjectHotspotLinkAndTags also orders them. Moving these two calls after
        // sortBaseHotspots would leave tags and links unsorted.
        self.addProjectHotspotTagToProjectElementHotspots(projectMerged.getPartitionKey(), projectMerged.getId(), list);
        self.addProjectHotspotLinkToProjectElementHotspots(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId(), list);
        // Operations on hotspots
        sortBaseHotspots(list, mimeGroup);
        cleanBaseProjectHotspots(list);
        self.addProjectHotspotExclusionToProjectElementHotspots(projectMerged, list);
        self.addBucketElementDownloadedToHotspotLink(projectMerged.getPartitionKey(), projectMerged.getId(), list);
        // Response
        return list;
    }

    public List<ProjectElementHotspot> listElementHotspot(final ProjectMerged projectMerged, final String elementUuid, final Integer mimeGroupPriority) {
        var elementId = new BaseProjectElement.ProjectElementId();
        elementId.setProjectId(projectMerged.getId());
        elementId.setUuid(elementUuid);
        return self().listElementHotspotByElementId(projectMerged, elementId, mimeGroupPriority);
    }

    /**
     * This only sorts: no spatial positions are merged and notes are kept. findHotspotLocations
     * clears notes afterwards.
     */
    public List<BaseProjectElementHotspot> listBaseElementHotspotByHotspotId(final ProjectMerged projectMerged, final String hotspotId) {
        final var list = projectsRepository.listBaseProjectElementHotspotByHotspotId(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId, projectMerged.getExclusionId());
        sortBaseHotspots(list);
        return list;
    }

    /**
     * When the hotspot is not found, every field keeps its default: a null hotspot and root,
     * immutable empty lists, and an empty map.
     */
    public static class HotspotLocations {
        private ProjectHotspot hotspot;
        private String rootUuid = null;
        private List<ProjectElementNode> elements = Collections.emptyList();
        private List<BaseProjectElementHotspot> elementHotspots = Collections.emptyList();
        private Map<String, List<BaseProjectElementHotspot>> hotspotMap = new HashMap<>();

        public ProjectHotspot getHotspot() {
            return hotspot;
        }

        public String getRootUuid() {
            return rootUuid;
        }

        public List<ProjectElementNode> getElements() {
            return elements;
        }

        public Map<String, ProjectElementNode> getElementMap() {
            // Collectors.toMap throws IllegalStateException on a repeated uuid, so elements must
            // hold each uuid at most once.
            return elements.stream().collect(Collectors.toMap(e -> e.getId().getUuid(), Function.identity()));
        }

        public List<BaseProjectElementHotspot> getElementHotspots() {
            return elementHotspots;
        }

        public Stream<BaseProjectElementHotspot> getElementHotspots(final String elementHotspotId) {
            return elementHotspots.stream().filter(eh -> eh.getId().getElementHotspotId().equals(elementHotspotId));
        }

        public Map<String, List<BaseProjectElementHotspot>> getHotspotMap() {
            return hotspotMap;
        }
    }

    public HotspotLocations findHotspotLocations(final ProjectMerged merged, final String hotspotId) {
        final var self = self();
        final var locations = new HotspotLocations();
        locations.hotspot = self.selectHotspot(merged, hotspotId);
        if (locations.hotspot != null) {
            // Remove hotspots notes
            locations.hotspot.setNotes(null);
            // The root node is dereferenced directly, so a project that has this hotspot must also
            // have a root node.
            locations.rootUuid = self.selectRootProjectElementNode(merged.getPartitionKey(), merged.getId()).getId().getUuid();
            locations.elements = self.listProjectElementNodeByHotspotId(merged, ProjectHotspot.ProjectHotspotId.with(merged.getId(), hotspotId), null);
            locations.elementHotspots = self.listBaseElementHotspotByHotspotId(merged, hotspotId);
            for (BaseProjectElementHotspot elementHotspot : locations.elementHotspots) {
                // Element hotspots are grouped by element uuid, keeping their sorted order within
                // each group.
                locations.hotspotMap.computeIfAbsent(elementHotspot.getId().getElementUuid(), elementUuids -> new ArrayList<>()).add(elementHotspot);
            }
            // If hotspot has coordinates
            if (self.existsProjectHotspotCoords(merged, hotspotId)) {
                var locationsResponse = spatialLocationsService.findLocations(merged, locations.hotspot);
                // If found, we add additional info
                if (locationsResponse.getCode() == 0) {
                    // This addAll and the add on elements need the lists returned by the list
                    // methods above to be mutable. The emptyList defaults are never reached here,
                    // because both fields are reassigned first.
                    locations.elementHotspots.addAll(locationsResponse.getElementHotspots());
                    List<ProjectElementNode> spatialElements = locationsResponse.getElementNodes();
                    for (ProjectElementNode projectElementNode : spatialElements) {
                        // If current node is not already present
                        if (!locations.hotspotMap.containsKey(projectElementNode.getId().getUuid())) {
                            // Adds the current node to the found elements
                            locations.elements.add(projectElementNode);
                        }
                    }
                    // Merges hotspots
                    Map<String, List<BaseProjectElementHotspot>> spatialHotspotMap = locationsResponse.getHotspotMap();
                    for (Map.Entry<String, List<BaseProjectElementHotspot>> entry : spatialHotspotMap.entrySet()) {
                        var uuid = entry.getKey();
                        locations.hotspotMap.computeIfAbsent(uuid, elementUuids -> new ArrayList<>()).addAll(entry.getValue());
                    }
                }
            }
            // Remove notes from element hotspots
            locations.elementHotspots.forEach((eh) -> eh.setNotes(null));
            // Sort elements
            locations.elements.sort((a, b) -> {
                int apri = MimeTypes.of(a.getBucketElement()).typeGroupPriority();
                int bpri = MimeTypes.of(b.getBucketElement()).typeGroupPriority();
                if (apri != bpri) {
                    return apri - bpri;
                }
                return StringComparators.getNaturalComparator().compare(a.getName(), b.getName());
            });
        }
        return locations;
    }

    public void sortBaseHotspots(final List<? extends BaseProjectHotspot> hotspots) {
        sortBaseHotspots(hotspots, null);
    }

    /**
     * Sorting is done in place, so the list must be mutable. A null list is a no-op.
     */
    protected void sortBaseHotspots(final List<? extends BaseProjectHotspot> hotspots, final MimeGroup mimeGroup) {
        if (hotspots != null) {
            Collections.sort(hotspots, Comparators.baseHotspotComparator);
            hotspots.stream()
                    .forEach(h -> {
                        if (Objects.nonNull(mimeGroup) && h instanceof ProjectElementHotspot) {
                            ((ProjectElementHotspot) h).setMimeGroup(mimeGroup);
                        }
                        sortBaseProjectHotspotLinkAndTags(h);
                    });
        }
    }

    protected void sortHotspotsFiltered(final List<? extends BaseProjectHotspot> hotspots) {
        if (hotspots != null) {
            Collections.sort(hotspots, Comparators.baseHotspotComparator);
            hotspots.stream().forEach(this::sortBaseProjectHotspotLinkAndTags);
        }
    }

    /**
     * Links, tags and coords are sorted in place, and null lists are skipped. Coords exist only on
     * ProjectHotspot.
     */
    protected void sortBaseProjectHotspotLinkAndTags(final BaseProjectHotspot hotspot) {
        if (hotspot != null) {
            if (hotspot.getLinks() != null) {
                Collections.sort(hotspot.getLinks(), Comparators.hotspotLinkComparator);
            }

            if (hotspot.getTags() != null) {
                Collections.sort(hotspot.getTags(), Comparators.hotspotTagComparator);
            }

            if (hotspot instanceof ProjectHotspot) {
                ProjectHotspot projectHotspot = ProjectHotspot.class.cast(hotspot);
                if (projectHotspot.getCoords() != null) {
                    Collections.sort(projectHotspot.getCoords(), Comparators.hotspotCoordsComparator);
                }
            }
        }
    }

    /**
     * Notes are removed in place from the passed hotspots, not from copies.
     */
    protected void cleanBaseProjectHotspots(final List<? extends BaseProjectHotspot> hotspots) {
        if (hotspots != null) {
            hotspots.stream().forEach(h -> h.setNotes(null));
        }
    }

    public ProjectHotspotCoords createHotspotCoords(final String partitionKey, final ProjectHotspotCoords hotspotCoords) {
        // Any coordsId the caller set is overwritten with a fresh TSID. The passed object is
        // modified and returned.
        hotspotCoords.setCoordsId(UUIDFactory.tsid());
        projectsRepository.insertProjectHotspotCoords(partitionKey, hotspotCoords);
        return hotspotCoords;
    }

    public void bulkInsertHotspotCoords(final String partitionKey, final List<ProjectHotspotCoords> coordsList) {
        BulkStatement.execute(coordsList, list -> projectsRepository.bulkInsertProjectHotspotCoords(partitionKey, list));
    }

    public void updateHotspotCoords(final String partitionKey, final ProjectHotspotCoords coords) {
        projectsRepository.updateProjectHotspotCoords(partitionKey, coords);
    }

    public void deleteHotspotCoords(final ProjectMerged projectMerged, final String hotspotId, final String coordsId) {
        projectsRepository.deleteProjectHotspotCoords(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId, coordsId);
    }

    public void bulkDeleteHotspotCoords(final ProjectMerged projectMerged, final String hotspotId, final List<String> coordsIds) {
        // A null or empty coordsIds list skips the repository call.
        if (coordsIds != null && !coordsIds.isEmpty()) {
            projectsRepository.bulkDeleteProjectHotspotCoordsByCoordsIds(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId, coordsIds);
        }
    }

    public void bulkDeleteHotspotCoords(final String partitionKey, final String projectId, final List<String> hotspotIds) {
        BulkStatement.execute(hotspotIds, hids -> projectsRepository.bulkDeleteProjectHotspotCoordsByHotspotIds(partitionKey, projectId, hids));
    }

    public ProjectHotspotCoords selectHotspotCoords(final ProjectMerged projectMerged, final String hotspotId, final String coordsId) {
        return projectsRepository.selectProjectHotspotCoords(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId, coordsId);
    }

    public List<ProjectHotspotCoords> listHotspotCoords(final ProjectMerged projectMerged) {
        return self().listHotspotCoords(projectMerged, null);
    }

    public List<ProjectHotspotCoords> listHotspotCoords(final ProjectMerged projectMerged, final String hotspotId) {
        return projectsRepository.listProjectHotspotCoords(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId);
    }

    public Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotCoords>> mapProjectHotspotCoords(final String partitionKey, final String projectId) {
        // Hotspots with no coordinates get no key in the resulting map.
        return projectsRepository.listProjectHotspotCoords(partitionKey, projectId, null).stream()
                .collect(Collectors.groupingBy((phc) -> ProjectHotspot.ProjectHotspotId.with(phc.getProjectId(), phc.getHotspotId()),
                        Collectors.mapping(Function.identity(), Collectors.toList())));
    }

    /**
     * This is a non-static inner class, so instances need an enclosing service. locationsMap is
     * null until findHotspotCoordinates sets it.
     */
    public class HotspotCoordinates {
        private ProjectHotspot hotspot;
        private List<ProjectHotspotCoords> coordinates;
        private Map<String, String> locationsMap;

        public ProjectHotspot getHotspot() {
            return hotspot;
        }

        public List<ProjectHotspotCoords> getCoordinates() {
            return coordinates;
        }

        public Map<String, String> getLocationsMap() {
            return locationsMap;
        }
    }

    public HotspotCoordinates findHotspotCoordinates(final ProjectMerged projectMerged, final String hotspotId) {
        final var self = self();
        final var coordinates = new HotspotCoordinates();
        coordinates.hotspot = self.selectHotspot(projectMerged, hotspotId);
        coordinates.coordinates = self.listHotspotCoords(projectMerged, hotspotId);
        var locationsResponse = spatialLocationsService.findLocations(projectMerged, coordinates.hotspot);
        if (locationsResponse.getCode() == 0) {
            // Every element hotspot from findLocations must be a BaseProjectElementSpatialHotspot,
            // or the cast throws ClassCastException.
            List<BaseProjectElementSpatialHotspot> spatialElementHotspots = locationsResponse.getElementHotspots().stream().map(eh -> BaseProjectElementSpatialHotspot.class.cast(eh)).collect(Collectors.toList());
            coordinates.locationsMap = new HashMap<>();
            // For each coordinate, only the spatial hotspot whose elementHotspotId equals its
            // coordsId is kept, taking the first after sorting by distance from its own scan. If
            // none match, the map value is null.
            for (ProjectHotspotCoords hc : coordinates.coordinates) {
                var mostCloser = spatialElementHotspots.stream()
                        .filter(eh -> eh.getId().getElementHotspotId().equals(hc.getCoordsId()))
                        .sorted(BaseProjectElementSpatialHotspot.sortBaseProjectElementHotspotByDistanceFromOwnScan)
                        .reduce((first, other) -> first);
                coordinates.locationsMap.put(hc.getCoordsId(), mostCloser.map(eh -> eh.getId().getElementUuid()).orElse(null));
            }
        } else {
            // The map is immutable in this case and has no entry for any coordinate.
            coordinates.locationsMap = Collections.emptyMap();
        }
        return coordinates;
    }

    public boolean existsProjectHotspotCoords(final ProjectMerged projectMerged, final String hotspotId) {
        return self().existsProjectHotspotCoords(projectMerged, hotspotId, null);
    }

    public boolean existsProjectHotspotCoords(final ProjectMerged projectMerged, final String hotspotId, final String coordsId) {
        return projectsRepository.existsProjectHotspotCoords(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId, coordsId);
    }

    protected <T extends ProjectHotspot> T setProjectHotspotCoordsToHotspot(final T hotspot, final List<ProjectHotspotCoords> tags) {
        hotspot.setCoords(tags);
        return hotspot;
    }

    public <T extends ProjectHotspot> T addProjectHotspotCoordsToProjectHotspot(final String partitionKey, final T hotspot) {
        return setProjectHotspotCoordsToHotspot(hotspot, projectsRepository.listProjectHotspotCoords(partitionKey, hotspot.getId().getProjectId(), hotspot.getId().getHotspotId()));
    }

    protected void addProjectHotspotCoordsToProjectHotspots(final String partitionKey, final String projectId, final List<? extends ProjectHotspot> hotspots) {
        setProjectHotspotCoordsToProjectHotspots(hotspots, mapProjectHotspotCoords(partitionKey, projectId));
    }

    protected void setProjectHotspotCoordsToProjectHotspots(final List<? extends ProjectHotspot> hotspots, final Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotCoords>> hotspotCoordsMap) {
        if (hotspots != null && !hotspots.isEmpty()) {
            // A hotspot missing from the map gets its coords set to null, replacing any list it
            // already had.
            hotspots.stream().forEach(h -> setProjectHotspotCoordsToHotspot(h, hotspotCoordsMap.get(h.getId())));
        }
    }

    public void insertHotspotLinks(final String partitionKey, final ProjectHotspot.ProjectHotspotId hotspotId, final List<BaseBucketElement.BucketElementId> bucketElements) {
        // Each link's id is filled through getId(), so a new ProjectHotspotLink must already carry
        // a non-null id.
        final List<ProjectHotspotLink> links = bucketElements.stream().map(be -> {
            final var phl = new ProjectHotspotLink();
            phl.getId().setProjectId(hotspotId.getProjectId());
            phl.getId().setHotspotId(hotspotId.getHotspotId());
            phl.getId().setBucketHash(be.getBucketHash());
            phl.getId().setBucketElementHash(be.getHash());
            return phl;
        }).collect(Collectors.toList());
        BulkStatement.execute(links, list -> projectsRepository.insertProjectHotspotLinkMultiple(partitionKey, list));
    }

    public void deleteHotspotLink(final String partitionKey, final ProjectHotspotLink.ProjectHotspotLinkId id) {
        projectsRepository.deleteProjectHotspotLink(partitionKey, id);
    }

    public void deleteHotspotLinks(final String partitionKey, final ProjectHotspot.ProjectHotspotId hotspotId, final List<BaseBucketElement.BucketElementId> beIds) {
        // beIds must not be null, because isEmpty would throw. An empty list skips the repository
        // call.
        if (!beIds.isEmpty()) {
            projectsRepository.deleteProjectHotspotLinkMultiple(partitionKey, hotspotId.getProjectId(), hotspotId.getHotspotId(), beIds);
        }
    }

    public List<ProjectHotspotLink> listHotspotLink(final String partitionKey, final String projectId, final String exclusionId) {
        return projectsRepository.listProjectHotspotLink(partitionKey, projectId, exclusionId);
    }

    public Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotLink>> mapProjectHotspotLink(final String partitionKey, final String projectId, final String exclusionId) {
        // Links are grouped by project and hotspot id, and hotspots without links are absent from
        // the map.
        return self().listHotspotLink(partitionKey, projectId, exclusionId).stream().collect(Collectors.groupingBy((pht) -> ProjectHotspot.ProjectHotspotId.with(pht.getId().getProjectId(), pht.getId().getHotspotId()),
                Collectors.mapping(Function.identity(), Collectors.toList())));
    }

    protected <T extends BaseProjectHotspot> T setProjectHotspotLinkToHotspot(final T hotspot, final List<ProjectHotspotLink> links) {
        hotspot.setLinks(links);
        return hotspot;
    }

    public <T extends ProjectHotspot> T addProjectHotspotLinkToProjectHotspot(final String partitionKey, final String exclusionId, final T hotspot) {
        return setProjectHotspotLinkToHotspot(hotspot, projectsRepository.listProjectHotspotLinkByHotspotId(partitionKey, hotspot.getId(), exclusionId));
    }

    public void addProjectHotspotLinkToProjectHotspots(final String partitionKey, final String projectId, final String exclusionId, final List<? extends ProjectHotspot> hotspots) {
        setProjectHotspotLinkToProjectHotspots(hotspots, self().mapProjectHotspotLink(partitionKey, projectId, exclusionId));
    }

}
