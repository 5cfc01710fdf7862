package co.melnoria.plantview.local.components.service;

import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.repository.LocalProjectRepository;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.BaseProjectHotspot;
import co.melnoria.projects.domain.BucketElementExclusion;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotExclusion;
import co.melnoria.projects.domain.ProjectHotspotLink;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.domain.ProjectTag;
import co.melnoria.projects.repository.ProjectsRepository;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction; the two exclusion lookups at the end override this as
 * read-only.
 */
@Service
@Transactional
public class ProjectElementService implements ApplicationContextAware {

    @Autowired
    private ProjectsRepository projectsRepository;

    @Autowired
    private LocalProjectCache localProjectCache;

    @Autowired
    private LocalProjectRepository localProjectRepository;

    @Autowired
    private LocalStorageService localStorageService;

    @Autowired
    private BotConfigurationContextFactory configurationContextFactory;

    public void setProjectHotspotLinkToProjectHotspots(List<? extends ProjectHotspot> hotspots,
            Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotLink>> hotspotLinkMap) {
        // Null or empty input is a no-op. hotspotLinkMap is only dereferenced when there is at
        // least one hotspot.
        if (hotspots != null && !hotspots.isEmpty()) {
            hotspots.stream()
                    .forEach(h -> {
                        // Plain hotspots are looked up by their own id. A missing entry sets links
                        // to null rather than an empty list.
                        ProjectHotspot hotspot = setProjectHotspotLinkToHotspot(h, hotspotLinkMap.get(h.getId()));
                    });
        }
    }

    public <T extends ProjectElementHotspot> T addProjectHotspotLinkToProjectElementHotspot(
                String partitionKey, String exclusionId, T hotspot) {
        // The exclusionId restricts which links the repository returns for this hotspot.
        return setProjectHotspotLinkToHotspot(hotspot,
                projectsRepository.listProjectHotspotLinkByHotspotId(partitionKey, ProjectHotspot.ProjectHotspotId.with(hotspot.getId().getProjectId(), hotspot.getHotspotId()), exclusionId));
    }

    protected void addProjectHotspotLinkToProjectElementHotspots(String partitionKey,
            String projectId, String exclusionId,
            List<? extends ProjectElementHotspot> hotspots) {
        setProjectHotspotLinkToProjectElementHotspots(hotspots, self().mapProjectHotspotLink(partitionKey, projectId, exclusionId));
    }

    protected void setProjectHotspotLinkToProjectElementHotspots(List<? extends ProjectElementHotspot> hotspots,
            Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotLink>> hotspotLinkMap) {
        if (hotspots != null && !hotspots.isEmpty()) {
            hotspots.stream()
                    .forEach(h -> {
                        // Element hotspots are keyed by project id plus hotspot id, the same key
                        // mapProjectHotspotLink produces. A hotspot missing from the map gets null
                        // links.
                        ProjectElementHotspot hotspot = setProjectHotspotLinkToHotspot(h, hotspotLinkMap.get(ProjectHotspot.ProjectHotspotId.with(h.getId().getProjectId(), h.getHotspotId())));
                    });
        }
    }

    public List<ProjectHotspotTag> insertHotspotTag(String partitionKey, String projectId, String hotspotId, List<String> tagIds) {
        // Null or empty tagIds skip the insert and return an immutable empty list.
        if (Objects.nonNull(tagIds) && !tagIds.isEmpty()) {
            List<ProjectHotspotTag.ProjectHotspotTagId> tagsToAdd = tagIds.stream()
                    .map(tagId -> ProjectHotspotTag.ProjectHotspotTagId.with(projectId, hotspotId, tagId))
                    .collect(Collectors.toList());
            BulkStatement.execute(tagsToAdd, chunck -> projectsRepository.bulkInsertProjectHotspotTag(partitionKey, chunck));
            // Reads the rows back after the insert so the caller gets them as stored. The lookup
            // applies the project's exclusion id, so a tag filtered by it is not returned. Every
            // id in tagsToAdd carries the same hotspotId, so taking element 0 is equivalent, and
            // the list is non-empty here.
            return self().listHotspotTagByIds(partitionKey, projectId, tagsToAdd.get(0).getHotspotId(), tagIds);
        }
        return Collections.emptyList();
    }

    /* Returns the tags as they were before deletion */
    public List<ProjectHotspotTag> deleteHotspotTag(String partitionKey, String projectId, String hotspotId, List<String> tagIds) {
        if (Objects.nonNull(tagIds) && !tagIds.isEmpty()) {
            // Must run before the bulk delete, since afterwards the rows are gone. Tags that did
            // not exist are absent from the returned list.
            List<ProjectHotspotTag> tagsToDelete = self().listHotspotTagByIds(partitionKey, projectId, hotspotId, tagIds);
            // BulkStatement splits tagIds into chunks, one repository call per chunk.
            BulkStatement.execute(tagIds, chunck -> projectsRepository.bulkDeleteProjectHotspotTag(partitionKey, projectId, hotspotId, chunck));
            return tagsToDelete;
        }
        return Collections.emptyList();
    }

    public List<ProjectHotspotTag> listHotspotTag(String partitionKey, String projectId, String hotspotId) {
        return projectsRepository.listProjectHotspotTagByHotspotId(partitionKey, ProjectHotspot.ProjectHotspotId.with(projectId, hotspotId));
    }

    public List<ProjectHotspotTag> listHotspotTagByIds(String partitionKey, String projectId, String hotspotId, List<String> tagIds) {
        return projectsRepository.listProjectHotspotTagByIds(partitionKey,
                ProjectHotspot.ProjectHotspotId.with(projectId, hotspotId), tagIds,
                localProjectCache.getProjectExclusionId(partitionKey, projectId));
    }

    public List<ProjectHotspotTag> listHotspotTag(String partitionKey, String projectId) {
        return projectsRepository.listProjectHotspotTag(partitionKey, projectId);
    }

    public Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>> mapProjectHotspotTag(String partitionKey, String projectId) {
        // Groups every tag of the project by the hotspot it belongs to, so hotspots can be filled
        // in without one query each.
        return self().listHotspotTag(partitionKey, projectId).stream()
                .collect(Collectors.groupingBy(pht -> ProjectHotspot.ProjectHotspotId.with(pht.getId().getProjectId(), pht.getId().getHotspotId()),
                        Collectors.mapping(Function.identity(), Collectors.toList())));
    }

    protected <T extends BaseProjectHotspot> T setProjectHotspotTagToHotspot(T hotspot, List<ProjectHotspotTag> tags) {
        hotspot.setTags(tags);
        return hotspot;
    }

    public <T extends ProjectHotspot> T addProjectHotspotTagToProjectHotspot(String partitionKey, T hotspot) {
        return setProjectHotspotTagToHotspot(hotspot,
                projectsRepository.listProjectHotspotTagByHotspotId(partitionKey, hotspot.getId()));
    }

    public void addProjectHotspotTagToProjectHotspots(String partitionKey, String projectId, List<? extends ProjectHotspot> hotspots) {
        setProjectHotspotTagToProjectHotspots(hotspots, self().mapProjectHotspotTag(partitionKey, projectId));
    }

    protected void setProjectHotspotTagToProjectHotspots(List<? extends ProjectHotspot> hotspots, Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>> hotspotTagMap) {
        if (hotspots != null && !hotspots.isEmpty()) {
            hotspots.stream()
                    .forEach(h -> {
                        // A hotspot with no tags in the map gets null tags.
                        ProjectHotspot hotspot = setProjectHotspotTagToHotspot(h, hotspotTagMap.get(h.getId()));
                    });
        }
    }

    public <T extends BaseProjectElementHotspot> T addProjectHotspotTagToProjectElementHotspot(
            String partitionKey, T hotspot) {
        return setProjectHotspotTagToHotspot(hotspot,
                projectsRepository.listProjectHotspotTagByHotspotId(partitionKey, ProjectHotspot.ProjectHotspotId.with(hotspot.getId().getProjectId(), hotspot.getHotspotId())));
    }

    public void addProjectHotspotTagToProjectElementHotspots(String partitionKey, String projectId,
                                                        List<? extends ProjectElementHotspot> hotspots) {
        setProjectHotspotTagToProjectElementHotspots(hotspots, self().mapProjectHotspotTag(partitionKey, projectId));
    }

    protected void setProjectHotspotTagToProjectElementHotspots(List<? extends ProjectElementHotspot> hotspots,
                                                            Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>> hotspotTagMap) {
        if (hotspots != null && !hotspots.isEmpty()) {
            hotspots.stream()
                    .forEach(h -> {
                        // Key built from project id and hotspot id to match mapProjectHotspotTag's
                        // grouping key.
                        ProjectElementHotspot hotspot = setProjectHotspotTagToHotspot(h, hotspotTagMap.get(ProjectHotspot.ProjectHotspotId.with(h.getId().getProjectId(), h.getHotspotId())));
                    });
        }
    }

    public List<ProjectCompany> insertHotspotExclusion(String partitionKey, String projectId, String hotspotId, List<String> exclusionIds) {
        // Same contract as insertHotspotTag: nothing is written for null or empty ids, and the
        // result is read back after the insert.
        if (Objects.nonNull(exclusionIds) && !exclusionIds.isEmpty()) {
            List<ProjectHotspotExclusion> exclusionsToAdd = exclusionIds.stream()
                    .map(exclusionId -> new ProjectHotspotExclusion(projectId, hotspotId, exclusionId))
                    .collect(Collectors.toList());
            BulkStatement.execute(exclusionsToAdd, chunck -> projectsRepository.bulkInsertProjectHotspotExclusion(partitionKey, chunck));
            return self().listHotspotExclusionCompanyByExclusionIds(partitionKey, projectId, hotspotId, exclusionIds);
        }
        return Collections.emptyList();
    }

    public List<ProjectCompany> deleteHotspotExclusion(String partitionKey, String projectId, String hotspotId, List<String> exclusionIds) {
        if (Objects.nonNull(exclusionIds) && !exclusionIds.isEmpty()) {
            // Read before deleting so the removed companies can still be resolved and returned.
            List<ProjectCompany> exclusionsToDelete = self().listHotspotExclusionCompanyByExclusionIds(partitionKey, projectId, hotspotId, exclusionIds);
            BulkStatement.execute(exclusionIds, chunck -> projectsRepository.bulkDeleteProjectHotspotExclusionByExclusionIds(partitionKey, projectId, hotspotId, chunck));
            return exclusionsToDelete;
        }
        return Collections.emptyList();
    }

    public List<ProjectCompany> listHotspotExclusionCompanyByExclusionIds(String partitionKey, String projectId, String hotspotId, List<String> exclusionIds) {
        return localProjectRepository.listProjectCompanyShareOwnerByProjectHotspotExclusionOwnerIds(partitionKey, projectId, hotspotId, exclusionIds);
    }

    /**
     * If a scheduled job is running, partitionKey is replaced by the bot account
     * @param partitionKey
     * @param projectId
     * @return bucket element id downloaded in cache (user caches)
     */
    public Set<BucketElementId> bucketElementDownloadedSet(String partitionKey, String projectId) {
        boolean handleExclusion = true;
        // When scheduling is possible and a bot identity exists, storage is read from the bot's
        // account instead of the caller's.
        if (configurationContextFactory.canBeScheduled()) {
            Optional<Identity> userAgent = configurationContextFactory.getBotIdentity();
            if (userAgent.isPresent()) {
                partitionKey = userAgent.get().getAccountId();
                // If the bot has not cached this project, exclusion filtering is turned off. If
                // there is no bot identity, the caller's partitionKey is kept with exclusion
                // handling on.
                if (localProjectCache.getProjectSafe(partitionKey, projectId) == null) {
                    // Without the bot's cached project, exclusion data for that account is not
                    // consulted.
                    handleExclusion = false; // project not cached for the bot: ignore exclusion
                }
            }
        }
        return localStorageService.localBucketElementDownloadedSet(partitionKey, projectId, handleExclusion);
    }

    /**
     * beid must be non-null; its bucket hash and hash identify the stored file.
     */
    public boolean isBucketElementDownloaded(String partitionKey, String projectId, BucketElementId beid) {
        // when scheduled, look up the bot account's storage instead
        if (configurationContextFactory.canBeScheduled()) {
            Optional<Identity> userAgent = configurationContextFactory.getBotIdentity();
            // Falls back to the caller's partitionKey when no bot identity is present. Unlike
            // bucketElementDownloadedSet, no exclusion flag is involved here.
            partitionKey = userAgent.map(ua -> ua.getAccountId()).orElse(partitionKey);
        }
        return localStorageService.isStorageElementDownloaded(partitionKey, projectId, beid.getBucketHash(), beid.getHash());
    }

    public ProjectElementNode addBucketElementDownloadedToElementNode(String partitionKey,
                                                        String projectId, ProjectElementNode pen) {
        return setBucketElementDownloadedToElementNode(pen, self().isBucketElementDownloaded(partitionKey, projectId, pen.getBucketElement().getId()));
    }

    public ProjectElementNode setBucketElementDownloadedToElementNode(ProjectElementNode pen, boolean downloaded) {
        // Mime types marked always-downloaded report true even when storage says otherwise.
        pen.setDownloaded(downloaded || MimeTypes.of(pen.getBucketElement()).isAlwaysDownloaded());
        return pen;
    }

    public void addBucketElementDownloadedToElementNodes(String partitionKey,
                                                         String projectId, List<ProjectElementNode> pens) {
        Set<BucketElementId> bucketElementDownloadedSet = self().bucketElementDownloadedSet(partitionKey, projectId);
        setBucketElementDownloadedToElementNodes(pens, bucketElementDownloadedSet);
    }

    protected void setBucketElementDownloadedToElementNodes(
                List<ProjectElementNode> pens,
                Set<BucketElementId> bucketElementDownloadedSet) {
        // pens must not be null; there is no guard here, unlike the hotspot link variants.
        pens.stream()
                .forEach(pen -> setBucketElementDownloadedToElementNode(pen, bucketElementDownloadedSet.contains(pen.getBucketElement().getId())));
    }

    protected JstreeElementNode setBucketElementDownloadedToNode(JstreeElementNode jen, boolean downloaded) {
        jen.setDownloaded(downloaded || MimeTypes.of(jen.getBucketElement()).isAlwaysDownloaded());
        ProjectElementNode elementNode = (ProjectElementNode) jen.getData("element");
        if ( elementNode != null ) {
            // Passes the raw storage flag; the element node applies the always-downloaded rule
            // again from its own bucket element.
            setBucketElementDownloadedToElementNode(elementNode, downloaded);
        }

        return jen;
    }

    public JstreeElementNode addBucketElementDownloadedToNode(String partitionKey,
                                                              String projectId, JstreeElementNode jen) {
        // Uses the partitionKey as given, with no bot-account substitution. The batch variant
        // below does go through bucketElementDownloadedSet.
        return setBucketElementDownloadedToNode(jen, localStorageService.isStorageElementDownloaded(partitionKey, projectId, jen.getBucketElement().getId().getBucketHash(), jen.getBucketElement().getId().getHash()));
    }

    public void addBucketElementDownloadedToNodes(String partitionKey,
                                            String projectId, List<JstreeElementNode> jens) {
        Set<BucketElementId> bucketElementDownloadedSet = bucketElementDownloadedSet(partitionKey, projectId);
        setBucketElementDownloadedToNodes(jens, bucketElementDownloadedSet);
    }

    protected void setBucketElementDownloadedToNodes(
            List<JstreeElementNode> jens,
            Set<BucketElementId> bucketElementDownloadedSet) {
        jens.stream()
                .forEach(jen -> setBucketElementDownloadedToNode(jen, bucketElementDownloadedSet.contains(jen.getBucketElement().getId())));
    }

    protected <T extends BaseProjectHotspot> T addBucketElementDownloadedToHotspotLink(String partitionKey, String projectId, T hotspot) {
        if ( hotspot != null
                && hotspot.getLinks() != null
                && !hotspot.getLinks().isEmpty()) {
            addBucketElementDownloadedToHotspotLinks(partitionKey, projectId, hotspot.getLinks());
        }
        return hotspot;
    }

    public void addBucketElementDownloadedToHotspotLink(String partitionKey, String projectId, List<? extends BaseProjectHotspot> hotspots) {
        if ( hotspots != null
                && !hotspots.isEmpty() ) {
            // The downloaded set is fetched once and shared by all hotspots. Hotspots with null or
            // empty links are skipped in setBucketElementDownloadedToHotspotLinks.
            Set<BucketElementId> bucketElementDownloadedSet = bucketElementDownloadedSet(partitionKey, projectId);
            hotspots.stream()
                    .forEach(hotspot -> setBucketElementDownloadedToHotspotLinks(hotspot.getLinks(), bucketElementDownloadedSet));
        }
    }

    protected ProjectHotspotLink setBucketElementDownloadedToHotspotLink(ProjectHotspotLink link, boolean downloaded) {
        link.setDownloaded(downloaded || MimeTypes.of(link.getBucketElement()).isAlwaysDownloaded());
        return link;
    }

    public ProjectHotspotLink addBucketElementDownloadedToHotspotLink(String partitionKey, String projectId, ProjectHotspotLink link) {
        return setBucketElementDownloadedToHotspotLink(link,
                localStorageService.isStorageElementDownloaded(partitionKey, projectId, link.getBucketElement().getId().getBucketHash(), link.getBucketElement().getId().getHash()));
    }

    public void addBucketElementDownloadedToHotspotLinks(String partitionKey, String projectId, List<ProjectHotspotLink> links) {
        Set<BucketElementId> bucketElementDownloadedSet = self().bucketElementDownloadedSet(partitionKey, projectId);
        setBucketElementDownloadedToHotspotLinks(links, bucketElementDownloadedSet);
    }


    protected void setBucketElementDownloadedToHotspotLinks(
                List<ProjectHotspotLink> links,
                Set<BucketElementId> bucketElementDownloadedSet) {
        // Null or empty links leave nothing to update.
        if (links != null && !links.isEmpty()) {
            links.stream()
                    .forEach(jen -> setBucketElementDownloadedToHotspotLink(jen, bucketElementDownloadedSet.contains(jen.getBucketElement().getId())));
        }
    }

    protected <T extends BaseProjectHotspot> T addBucketElementMimeGroupToHotspotLink(T hotspot) {
        if ( hotspot != null
                && hotspot.getLinks() != null
                && !hotspot.getLinks().isEmpty()) {
            addBucketElementMimeGroupToHotspotLinks(hotspot.getLinks());
        }
        return hotspot;
    }

    protected void addBucketElementMimeGroupToHotspotLinks(List<ProjectHotspotLink> links) {
        // links must be non-null; addBucketElementMimeGroupToHotspotLink guards this before
        // calling.
        links.forEach(l -> l.setMimeGroup(MimeTypes.groupOf(l.getBucketElement())));
    }

    public <T extends BaseProjectHotspot> T addBucketElementTagsToHotspotLink(String partitionKey, String projectId, T hotspot) {
        if ( hotspot != null
                && hotspot.getLinks() != null
                && !hotspot.getLinks().isEmpty()) {
            addBucketElementTagsToHotspotLinks(partitionKey, projectId, hotspot.getLinks());
        }
        return hotspot;
    }

    public void addBucketElementTagsToHotspotLinks(String partitionKey, String projectId, List<ProjectHotspotLink> links) {
        if ( links != null
                && !links.isEmpty()) {
            // Collects the element ids so all tags are fetched in one repository call.
            List<BucketElementId> beIds = links.stream()
                    .map(l -> (l.getBucketElement().getId()))
                    .collect(Collectors.toList());
            Map<BucketElementId, List<ProjectTag>> bucketElementTagMap = self().bucketElementTagMap(partitionKey, projectId, beIds);
            setBucketElementDownloadedToHotspotLinks(links, bucketElementTagMap);
        }
    }
    /**
     * Despite its name, this overload assigns tags, not the downloaded flag. Links whose bucket
     * element has no entry in the map get null tags.
     */
    protected void setBucketElementDownloadedToHotspotLinks(
                List<ProjectHotspotLink> links,
                Map<BucketElementId, List<ProjectTag>> bucketElementTagMap
    ) {
        if ( links != null
                && !links.isEmpty()) {
            links.stream()
                    .forEach(link -> setBucketElementTagToHotspotLink(link, bucketElementTagMap.get(link.getBucketElement().getId())));
        }
    }
    protected ProjectHotspotLink setBucketElementTagToHotspotLink(ProjectHotspotLink link, List<ProjectTag> tags) {
        // Mutates the link's bucket element in place; the same link is returned.
        link.getBucketElement().setTags(tags);
        return link;
    }

    public Map<BucketElementId, List<ProjectTag>> bucketElementTagMap(String partitionKey, String projectId, List<BucketElementId> beIds) {
        // Collectors.toMap throws IllegalStateException if two returned elements share an id.
        // Because it merges through a map, a null tag list also throws, so each returned element
        // needs a non-null tag list.
        return projectsRepository.listBucketElementMicroWithTagsByIds(partitionKey, projectId, beIds).stream()
                .collect(Collectors.toMap(BaseBucketElement::getId, be -> be.getTags()));
    }

    public Map<String, ProjectCompany> mapProjectCompanyShareOwner(String partitionKey) {
        // Passes null as the second filter argument. Duplicate company ids make toMap throw
        // IllegalStateException.
        return localProjectRepository.listProjectCompanyShareOwner(partitionKey, null).stream()
                .collect(Collectors.toMap(ProjectCompany::getId, Function.identity()));
    }

    private Map<BucketElementId, List<ProjectCompany>> groupBucketElementExclusion(List<BucketElementExclusion> exclusions, Map<String, ProjectCompany> companies) {
        return exclusions.stream()
                .collect(Collectors.groupingBy(bex -> BucketElementId.with(bex.getProjectId(), bex.getBucketHash(), bex.getBucketElementHash()),
                                Collectors.mapping(bex -> companies.get(bex.getShareOwnerId()), Collectors.toList())));
    }

    @Transactional(readOnly = true)
    public Map<BucketElementId, List<ProjectCompany>> mapBucketElementExclusion(ProjectMerged projectMerged) {
        // When the merged project cannot handle exclusions, no query runs and an immutable empty
        // map is returned.
        if (projectMerged.canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            return groupBucketElementExclusion(projectsRepository.listBucketElementExclusion(projectMerged.getPartitionKey(), projectMerged.getId()), companies);
        }
        return Collections.emptyMap();
    }

    @Transactional(readOnly = true)
    public Map<BucketElementId, List<ProjectCompany>> mapBucketElementExclusion(ProjectMerged projectMerged, List<BucketElementId> beIds) {
        // A null or empty id list also short-circuits to an empty map, avoiding a query with an
        // empty id set.
        if (projectMerged.canHandleExclusion() && beIds != null && !beIds.isEmpty()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            return groupBucketElementExclusion(projectsRepository.listBucketElementExclusionByBucketElementIds(projectMerged.getPartitionKey(), projectMerged.getId(), beIds), companies);
        }
        return Collections.emptyMap();
    }
}
