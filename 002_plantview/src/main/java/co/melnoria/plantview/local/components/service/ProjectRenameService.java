/*
 * Renames project content in two layers: the database rows and the files on disk. Bucket (folder)
 * renames copy each element row under the new folder hash, re-point tags, exclusions, hotspot
 * links, project elements and scan symlinks, delete the old rows, and then move or rename the
 * directories. Bucket element renames follow the same insert, re-link, delete order for one
 * element and then move its files. Name-only renames change a project element's label without
 * touching files, one at a time or in bulk through a session temporary table. Objects are
 * deep-copied through the Jackson mapper, so the copies can be changed while the originals keep
 * their old ids.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.analyzer.engine.ElementSymlinkBinder;
import co.melnoria.plantview.local.components.exceptions.ProjectRenameException;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.service.RenameService;
import co.melnoria.plantview.local.components.io.service.exceptions.IOServiceException;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectElement;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.repository.ProjectsRepository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProjectRenameService {

    /**
     * Provide the mechanism for the localized messages
     */
    @Autowired
    private LocalMessages messages;
    /**
     * Provide the JSON object mapper
     */
    @Autowired
    private ObjectMapper mapper;
    /**
     * Provide the Project Element service
     */
    @Autowired
    private ProjectElementService elementService;
    /**
     * Provide the persistence layer
     */
    @Autowired
    private ProjectsRepository projectRepository;
    /**
     * Provide the I/O service
     */
    @Autowired
    private IOService ioService;
    /**
     * Provide the local project cache service
     */
    @Autowired
    private LocalProjectCache localProjectCache;

    /**
     * Pairs a project element id with a name. The class itself has no behaviour beyond plain
     * accessors and toString.
     */
    public static class RenameProjectElement {

        private BaseProjectElement.ProjectElementId id;

        private String name;

        public BaseProjectElement.ProjectElementId getId() {
            return id;
        }

        public void setId(BaseProjectElement.ProjectElementId id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Omits each part whose value is null. For example, id null and name "x" gives
         * "RenameProjectElement [name=x]", and both null gives "RenameProjectElement []".
         */
        @Override
        public String toString() {
            return "RenameProjectElement ["
                    + (id != null ? "id=" + id + ", " : "")
                    + (name != null ? "name=" + name : "")
                    + "]";
        }
    }

    /**
     * Define a context object for the operation
     */
    public static class RenameRequest {

        /**
         * Root path on disk that the IO service resolves bucket and element paths against.
         */
        private java.nio.file.Path projectPath;

        private Project project;

        /**
         * Requested name, trimmed by checkElementName before any other use.
         */
        private String newName;

        /**
         * Element whose data and files are renamed. For renameProjectElement this is filled in by
         * toBucketElementRequest from the loaded node.
         */
        private BaseBucketElement.BucketElementId bucketElementId;

        /**
         * When set, the request targets a project element. isForProjectElement and
         * updateProjectElementName depend on it.
         */
        private BaseProjectElement.ProjectElementId projectElementId;

        private List<ProjectElement> renameElements;

        /**
         * False means only the project element's name changes and no bucket element or file is
         * touched.
         */
        private boolean renameFile;

        /**
         * True makes renameUpdateProjectElement write the new name to every linked project
         * element. False leaves that to updateProjectElementName for the single requested element.
         */
        private boolean allNodes;

        public java.nio.file.Path getProjectPath() {
            return projectPath;
        }

        public void setProjectPath(java.nio.file.Path projectPath) {
            this.projectPath = projectPath;
        }

        public Project getProject() {
            return project;
        }

        public void setProject(Project project) {
            this.project = project;
        }

        public String getNewName() {
            return newName;
        }

        public void setNewName(String newName) {
            this.newName = newName;
        }

        public BaseBucketElement.BucketElementId getBucketElementId() {
            return bucketElementId;
        }

        public void setBucketElementId(BaseBucketElement.BucketElementId bucketElementId) {
            this.bucketElementId = bucketElementId;
        }

        public BaseProjectElement.ProjectElementId getProjectElementId() {
            return projectElementId;
        }

        public void setProjectElementId(BaseProjectElement.ProjectElementId projectElementId) {
            this.projectElementId = projectElementId;
        }

        public List<ProjectElement> getRenameElements() {
            return renameElements;
        }

        public void setRenameElements(List<ProjectElement> renameElements) {
            this.renameElements = renameElements;
        }

        public boolean isRenameFile() {
            return renameFile;
        }

        public boolean notRenameFile() {
            return !isRenameFile();
        }

        public void setRenameFile(boolean renameFile) {
            this.renameFile = renameFile;
        }

        public boolean isAllNodes() {
            return allNodes;
        }

        public boolean notAllNodes() {
            return !allNodes;
        }

        public void setAllNodes(boolean allNodes) {
            this.allNodes = allNodes;
        }

        /**
         * True exactly when projectElementId is non-null. renameBucketElement uses it to decide
         * whether the single element's name must also be updated.
         */
        public boolean isForProjectElement() {
            return projectElementId != null;
        }

        public void trimNewName() {
            if (newName != null) {
                newName = newName.trim();
            }
        }

        /**
         * Builds a copy of this request aimed at the given bucket element. It copies every field
         * except renameElements, which the element rename path never reads.
         */
        public RenameRequest toBucketElementRequest(BaseBucketElement.BucketElementId bucketElementId) {
            var request = new RenameRequest();
            request.projectPath = projectPath;
            request.project = project;
            request.allNodes = allNodes;
            request.bucketElementId = bucketElementId;
            request.newName = newName;
            request.renameFile = renameFile;
            request.projectElementId = projectElementId;
            return request;
        }
    }

    /**
     * Input for renameBucket. The bucket hash doubles as the folder name, as resolveNewBucket sets
     * both to the new name.
     */
    public static class RenameBucketRequest {

        private java.nio.file.Path projectPath;

        private Project project;

        private String newName;

        private Bucket.BucketId bucketId;

        public java.nio.file.Path getProjectPath() {
            return projectPath;
        }

        public void setProjectPath(java.nio.file.Path projectPath) {
            this.projectPath = projectPath;
        }

        public Project getProject() {
            return project;
        }

        public void setProject(Project project) {
            this.project = project;
        }

        public String getNewName() {
            return newName;
        }

        public void setNewName(String newName) {
            this.newName = newName;
        }

        /**
         * Detects a rename that changes only letter case. For example, hash "Pumps" with new name
         * "pumps" gives true, "Pumps" gives false (identical) and "Valves" gives false. It needs
         * newName and bucketId non-null, which checkFolderName ensures for newName before
         * renameBucket calls this.
         */
        public boolean isRenameCase() {
            return !newName.equals(bucketId.getHash())
                    && newName.equalsIgnoreCase(bucketId.getHash());
        }

        public boolean noRenameCase() {
            return !isRenameCase();
        }

        public Bucket.BucketId getBucketId() {
            return bucketId;
        }

        public void setBucketId(Bucket.BucketId bucketId) {
            this.bucketId = bucketId;
        }

        /**
         * Mutates newName in place, so later checks and the stored folder name all see the trimmed
         * value.
         */
        public void trimNewName() {
            if (newName != null) {
                newName = newName.trim();
            }
        }
    }

    /**
     * Execute the bucket / folder rename operation. Rename is a complex
     * operation which requires multiple steps
     *
     * <p>
     * Data layer:
     *
     * <ol>
     * <li>Assert if the new folder name already exists</li>
     * <li>Create the new empty bucket folder</li>
     * <li>Copy all bucket elements with the new folder name</li>
     * <li>Rename the existing links between bucket elements</li>
     * <li>Rename the existing links to project elements</li>
     * <li>Remove old bucket elements</li>
     * </ol>
     *
     * <p>
     * Persistence layer:
     *
     * <ol>
     * <li>If the old bucket is empty, rename the entire folder to the new name</li>
     * <li>Otherwise create the new folder (and plugin folder) and move the
     * files element by element</li>
     * <li>Delete the old folder and old plugin folder if they are empty</li>
     * </ol>
     *
     * @param partitionKey the tenant partition key
     * @param request the request payload
     * @param oldBucket the old bucket or null
     * @return the renamed Bucket entity
     */
    public Bucket renameBucket(
            final String partitionKey, final RenameBucketRequest request, Bucket oldBucket) {

        // Validation trims and checks the name first. Every later step uses the trimmed name.
        checkFolderName(request);
        // The caller may pass an already loaded bucket to skip this query. A null argument falls
        // back to loading by id.
        if (oldBucket == null) {
            oldBucket = projectRepository.selectBucket(partitionKey, request.getBucketId());
        }
        if (oldBucket == null) {
            throw new ProjectRenameException(messages.getMessage(
                    "vld.rename.bucket.not_found", new Object[]{request.getBucketId()}));
        }
        // A non-null exclusion id makes the existence and listing queries below take the project's
        // exclusions into account.
        final String exclusionId = localProjectCache.getProjectExclusionId(partitionKey, request.getProject().getId());

        Path oldPath = ioService.plantviewPath(request.getProjectPath(), request.getProject(), oldBucket);
        Path oldPluginPath = ioService.pluginService().pluginPath(request.getProjectPath(), request.getProject(), oldBucket);

        Bucket newBucket = resolveNewBucket(request, oldBucket);
        // The final true argument is passed through to the repository, as is the bucket id whose
        // hash is the new name.
        boolean newBucketExists = projectRepository.existsBucket(partitionKey, newBucket.getId(), true);
        // With exclusions active, an existing target counts as a conflict only when it is not
        // empty under those exclusions.
        if (newBucketExists && exclusionId != null) {
            newBucketExists = newBucketExists && !projectRepository.isBucketEmpty(partitionKey, newBucket.getId(), exclusionId);
        }
        // A case-only rename skips the conflict check, because the target found may be the same
        // bucket compared without regard to case.
        if (request.noRenameCase() && newBucketExists) {
            throw new ProjectRenameException(messages.getMessage(
                    "vld.rename.bucket.already_exists", new Object[]{newBucket.getFolder()}));
        }
        // Step 1: insert new bucket if not exists
        if (exclusionId == null || projectRepository.selectBucket(partitionKey, newBucket.getId()) == null) {
            // Skips the insert only when exclusions are active and a bucket row with the new id is
            // already present.
            projectRepository.insertBucket(partitionKey, newBucket);
        }
        // Step 2: create new bucket elements set
        final var oldBucketElementIdFilter = BaseBucketElement.BucketElementId.with(newBucket.getId().getProjectId(), oldBucket.getId().getHash());
        final List<BucketElement> oldBucketElementList = projectRepository.listBucketElement(partitionKey, oldBucketElementIdFilter, exclusionId);
        final var oldBucketElementHashList = oldBucketElementList.stream()
                .map(be -> be.getId().getHash()).collect(Collectors.toList());

        // Clones keep the list order, so index i of both lists refers to the same element when
        // files are moved in step 15.
        List<BucketElement> newBucketElementList = cloneList(oldBucketElementList, BucketElement.class);
        newBucketElementList.forEach(be -> {
            // Only the bucket part of each id changes. Element hashes (file names) stay the same
            // inside the new folder.
            be.getId().setBucketHash(newBucket.getId().getHash());
            be.setBucket(newBucket);
        });
        // Step 3: insert new bucket elements set
        projectRepository.bulkInsertBucketElement(partitionKey, newBucketElementList);
        // Step 4: reset bucket elements symlink about old bucket
        projectRepository.renameFolderResetBucketElementSymlink(partitionKey, oldBucket.getId(), oldBucketElementHashList);
        // Step 5: update project element links to bucket elements
        projectRepository.renameFolderUpdateProjectElement(partitionKey, newBucket.getId(), oldBucket.getId());
        // Step 6: insert bucket elements project hotspot link
        projectRepository.renameFolderInsertProjectHotspotLink(partitionKey, newBucket.getId(), oldBucket.getId(), oldBucketElementHashList);
        // Step 7: delete (relocated) bucket elements project hotspot link
        projectRepository.renameFolderDeleteProjectHotspotLink(partitionKey, oldBucket.getId(), oldBucketElementHashList);
        // Step 8: insert bucket elements tags
        projectRepository.renameFolderInsertBucketElementTag(partitionKey, newBucket.getId(), oldBucket.getId(), oldBucketElementHashList);
        // Step 9: delete (relocated) bucket elements tags
        projectRepository.renameFolderDeleteBucketElementTag(partitionKey, oldBucket.getId(), oldBucketElementHashList);
        // Step 10: insert bucket elements exclusions
        projectRepository.renameFolderInsertBucketElementExclusion(partitionKey, newBucket.getId(), oldBucket.getId(), oldBucketElementHashList);
        // Step 11: delete (relocated) bucket elements exclusions
        projectRepository.renameFolderDeleteBucketElementExclusion(partitionKey, oldBucket.getId(), oldBucketElementHashList);
        // Step 12: update scan symlink attributes of panos cubic faces elements, etc. to new bucket id
        var newId = newBucket.getId();
        // Re-points scan symlinks to the new bucket. The scan bucket is the new hash with its
        // symlink suffix removed. The first mime list names the panorama elements and the second
        // the scan formats involved.
        projectRepository.renameFolderUpdateBucketElementScanSymlink(
                partitionKey, newId, ElementSymlinkBinder.removeSymlinkSuffix(newId.getHash()),
                Arrays.asList(MimeTypes.CPANO.mimeType(), MimeTypes.EPANO.mimeType()),
                Arrays.asList(MimeTypes.TRUVIEW.mimeType(), MimeTypes.SCALYPSO.mimeType(), MimeTypes.RECAP.mimeType(), MimeTypes.PVZ.mimeType(), MimeTypes.VPZ.mimeType()),
                oldBucketElementHashList);
        // Step 13: delete the old bucket elements
        projectRepository.renameFolderDeleteOldBucketElement(partitionKey, request.getProject().getId(), oldBucket.getId().getHash(), oldBucketElementHashList);

        // Step 14: determine size of the old bucket (reuse the flag for file rename)
        boolean isBucketEmpty = projectRepository.isBucketEmpty(partitionKey, oldBucket.getId(), null);

        // Step 15: move physical files
        try {
            // With nothing left in the old bucket, one folder rename moves everything. Otherwise
            // only the moved elements' files go to a newly created folder.
            if (isBucketEmpty) {
                // Step 15.1: rename the entire folder
                this.ioService.renamePlantviewFolder(request.getProjectPath(), request.getProject(), oldBucket, newBucket);
            } else {
                // Step 15.1: create the new bucket directory
                Path newPath = this.ioService.plantviewPath(request.getProjectPath(), request.getProject(), newBucket);
                Files.createDirectories(newPath);
                // The plugin folder is created only when the old bucket had one, so buckets
                // without plugin data gain no empty plugin directory.
                if (Files.exists(oldPluginPath)) {
                    Path newPluginPath = this.ioService.pluginService().pluginPath(request.getProjectPath(), request.getProject(), newBucket);
                    Files.createDirectories(newPluginPath);
                }
                // Step 15.2: move element by element
                int imax = oldBucketElementList.size();
                // Pairs old and new elements by index, which relies on cloneList keeping the list
                // order.
                for (int i = 0; i < imax; i += 1) {
                    BucketElement oldElement = oldBucketElementList.get(i);
                    BucketElement newElement = newBucketElementList.get(i);
                    this.ioService.renamePlantviewElement(request.getProjectPath(), request.getProject(), oldElement, newElement);
                }
            }
        } catch (IOServiceException x) {
            // Prefers the root error recorded in the rename context as a short message. Otherwise
            // the IO exception itself is wrapped.
            if (x.hasPayload()) {
                var context = (RenameService.RenameContext) x.getPayload(RenameService.RenameContext.class);
                if (context.hasError()) {
                    throw new ProjectRenameException(ThrowableUtils.prettyPrintShort(context.getError()));
                }
            }
            throw new ProjectRenameException(x);
        } catch (Throwable x) {
            throw new ProjectRenameException(x);
        }
        // After element-by-element moves the old folders may still hold files, so they are removed
        // only when empty.
        if (!isBucketEmpty) {
            // drop the old directories if they are empty
            if (this.ioService.isDirectoryEmptySafe(oldPath)) {
                this.ioService.deletePathSafe(oldPath);
            }
            if (this.ioService.isDirectoryEmptySafe(oldPluginPath)) {
                this.ioService.deletePathSafe(oldPluginPath);
            }
        }
        return newBucket;
    }

    /**
     * Renames one project element. A name-only request returns just that updated node. A file
     * rename renames its bucket element and returns every project element node that now references
     * the new bucket element.
     */
    public List<ProjectElementNode> renameProjectElement(
            final ProjectMerged projectMerged, final RenameRequest request) {

        String partitionKey = projectMerged.getPartitionKey();

        checkElementName(request);
        // Name-only path: no bucket element, tag, link or file changes.
        if (request.notRenameFile()) {
            ProjectElementNode element = updateProjectElementName(projectMerged, request);
            return Arrays.asList(element);
        }
        ProjectElementNode sourceElementNode = this.projectRepository.selectProjectElementNode(
                partitionKey, request.getProjectElementId().getProjectId(), request.getProjectElementId().getUuid());
        if (sourceElementNode != null) {
            BucketElement oldBucketElement = sourceElementNode.getBucketElement();
            // Passes the loaded bucket element through, so the lookup by id in renameBucketElement
            // is skipped.
            BucketElement newBucketElement = renameBucketElement(
                    projectMerged, request.toBucketElementRequest(oldBucketElement.getId()), oldBucketElement);
            return elementService.listProjectElementNodeByBucketElementId(
                    projectMerged, newBucketElement.getId());
        }
        // Reached only when no node exists for the requested project element id.
        throw new ProjectRenameException(messages.getMessage("vld.rename.project.element.missing"));
    }

    /**
     * Entry point for renaming by bucket element id alone. The element is loaded from
     * request.getBucketElementId().
     */
    public BucketElement renameBucketElement(final ProjectMerged projectMerged, final RenameRequest request) {
        return renameBucketElement(projectMerged, request, (BucketElement) null);
    }

    /**
     * Renames one bucket element. It validates that the element is not a scan, is not locked by a
     * local exclusion at the new id, and that no element exists there. It then inserts the new
     * row, moves tags, exclusions and hotspot links, updates project elements, deletes the old row
     * and finally moves the files. The name must already be validated, as done by
     * renameProjectElement; the two-argument overload performs no name check.
     */
    protected BucketElement renameBucketElement(
            final ProjectMerged projectMerged, final RenameRequest request, BucketElement oldBucketElement) {

        String partitionKey = projectMerged.getPartitionKey();

        // Step 1: load the source element
        if (oldBucketElement == null) {
            oldBucketElement = this.projectRepository.selectBucketElement(partitionKey, request.getBucketElementId());
        }
        if (oldBucketElement == null) {
            throw new ProjectRenameException(messages.getMessage(
                    "vld.rename.bucket.element.not_found", new Object[]{request.getBucketElementId()}));
        }
        // Scan elements are always refused with the "locked" message, whatever the new name.
        if (MimeTypes.isScan(oldBucketElement)) {
            throw new ProjectRenameException(messages.getMessage(
                    "vld.rename.bucket.element.locked", new Object[]{request.getBucketElementId()}));
        }

        // Step 2: build the new bucket element and check if it exists
        BucketElement newBucketElement = resolveNewBucketElement(request, oldBucketElement);
        // A local exclusion already recorded at the target id also blocks the rename with the
        // "locked" message.
        if (this.projectRepository.existsLocalBucketElementExclusion(
                partitionKey, request.getBucketElementId().getProjectId(), newBucketElement.getId().getBucketHash(), newBucketElement.getId().getHash())) {
            throw new ProjectRenameException(messages.getMessage(
                    "vld.rename.bucket.element.locked", new Object[]{request.getBucketElementId()}));
        }

        // Two checks with the same id: the first (false flag) reports an exact-match conflict, the
        // second (true flag) reports the case-insensitive variant with its own message.
        if (this.projectRepository.existsBucketElement(partitionKey, newBucketElement.getId(), null, false)) {
            throw new ProjectRenameException(messages.getMessage(
                    "vld.rename.bucket.element.already_exists",
                    new Object[]{newBucketElement.getId().toShortPath()}));
        }
        if (this.projectRepository.existsBucketElement(partitionKey, newBucketElement.getId(), null, true)) {
            throw new ProjectRenameException(messages.getMessage(
                    "vld.rename.bucket.element.already_exists.ci",
                    new Object[]{newBucketElement.getId().toShortPath()}));
        }
        // Step 4: for PanoVR scans rename the symlink attributes of cubic faces or equirectangular element
        if (MimeTypes.isPano(newBucketElement)) {
            // Clears symlinks pointing at the old id before the matching scan elements are
            // re-pointed to the new one.
            this.projectRepository.renameResetBucketElementSymlink(partitionKey, oldBucketElement.getId());
            // capture the new id
            var newId = newBucketElement.getId();
            final String scanBucket = ElementSymlinkBinder.removeSymlinkSuffix(newId.getBucketHash());
            // The scan element sits in the bucket named without the symlink suffix and carries the
            // element's new name. That id is passed with the new element id and the listed scan
            // mime types.
            var scanId = BaseBucketElement.BucketElementId.with(newBucketElement.getId().getProjectId(), scanBucket, newBucketElement.getName());
            this.projectRepository.renameUpdateBucketElementScanSymlink(partitionKey, scanId, newBucketElement.getId(), Arrays.asList(
                    MimeTypes.RECAP.mimeType(),
                    MimeTypes.SCALYPSO.mimeType(),
                    MimeTypes.TRUVIEW.mimeType(),
                    MimeTypes.PVZ.mimeType(),
                    MimeTypes.VPZ.mimeType()));
        }
        // Step 5: for NWC load coordinates from the RECAP element
        if (MimeTypes.of(newBucketElement).isNavisworks()) {
            // Defaults to empty coordinates when no RECAP element matches, so a Navisworks element
            // never keeps coordinates from its old name.
            Coords coords = Coords.empty();
            List<BucketElement> recaps = this.projectRepository.listBucketElementByBucketAndNameAndMimeType(
                    partitionKey,
                    newBucketElement.getId().getProjectId(),
                    newBucketElement.getId().getBucketHash(),
                    newBucketElement.getName(),
                    Arrays.asList(MimeTypes.RECAP.mimeType()),
                    localProjectCache.getProjectExclusionId(partitionKey, request.getProject().getId()));
            if (!recaps.isEmpty()) {
                // Takes the first match's coordinates. The query decides the order, and further
                // matches are ignored.
                coords = recaps.get(0).getTruview().getCoords();
            }
            newBucketElement.getTruview().setCoords(coords);
        }
        // Step 6: insert the new bucket element
        this.projectRepository.insertBucketElement(partitionKey, newBucketElement);
        // Step 7: insert the bucket elements tag new link
        this.projectRepository.renameInsertBucketElementTag(partitionKey, newBucketElement.getId(), oldBucketElement.getId());
        // Step 8: delete the bucket elements tag old link
        this.projectRepository.renameDeleteBucketElementTag(partitionKey, oldBucketElement.getId());
        // Step 9: insert local exclusion
        this.projectRepository.renameInsertBucketElementExclusion(partitionKey, newBucketElement.getId(), oldBucketElement.getId());
        // Step 10: delete the bucket elements local exclusions
        this.projectRepository.renameDeleteBucketElementExclusion(partitionKey, oldBucketElement.getId());
        // Step 11: insert the new project hotspot links
        this.projectRepository.renameInsertProjectHotspotLink(partitionKey, newBucketElement.getId(), oldBucketElement.getId());
        // Step 12: delete the old project hotspot links
        this.projectRepository.renameDeleteProjectHotspotLink(partitionKey, oldBucketElement.getId());
        // Step 13: update the project element link
        this.projectRepository.renameUpdateProjectElement(partitionKey, newBucketElement.getId(), oldBucketElement.getId(), request.isAllNodes() ? request.newName : null);
        // Step 14: update the project element common name if required
        if (request.isForProjectElement() && request.notAllNodes()) {
            // Also re-checks placeholder name uniqueness for that element.
            updateProjectElementName(projectMerged, request);
        }
        // Step 15: delete the old bucket element
        this.projectRepository.deleteBucketElement(partitionKey, oldBucketElement.getId());
        // Step 16: move the bucket element files
        try {
            // Files move last. A failure here surfaces as ProjectRenameException after the
            // database steps, so the class-level transaction rolls them back by default.
            this.ioService.renamePlantviewElement(request.getProjectPath(), request.getProject(), oldBucketElement, newBucketElement);
        } catch (IOServiceException x) {
            if (x.hasPayload()) {
                var context = (RenameService.RenameContext) x.getPayload(RenameService.RenameContext.class);
                if (context.hasError()) {
                    throw new ProjectRenameException(ThrowableUtils.prettyPrintShort(context.getError()));
                }
            }
            throw new ProjectRenameException(x);
        } catch (Throwable x) {
            throw new ProjectRenameException(x);
        }
        // done
        return newBucketElement;
    }

    /**
     * Changes only a project element's name and returns the refreshed node. For placeholder
     * elements it first rejects a name that the repository reports as already used, passing the
     * element's project id, uuid and the new name.
     */
    private ProjectElementNode updateProjectElementName(
            final ProjectMerged projectMerged, final RenameRequest request) {
        String partitionKey = projectMerged.getPartitionKey();

        var bucketElement = this.projectRepository.selectBucketElementMicroByElementUuid(partitionKey, request.projectElementId);
        if (MimeTypes.isPlaceholder(bucketElement)
                && this.projectRepository.existsProjectElementPlaceholderByName(
                        partitionKey, request.projectElementId.getProjectId(), request.projectElementId.getUuid(), request.newName)) {
            throw new ProjectRenameException(messages.getMessage(
                    "vld.rename.placeholder.already_exists", new Object[]{request.newName}));
        }
        this.projectRepository.renameUpdateProjectElementName(
                partitionKey, request.projectElementId, request.newName);
        return elementService.selectProjectElementNode(projectMerged, request.projectElementId.getUuid());
    }

    /**
     * Renames many project elements in one pass and returns their refreshed nodes. The uuids and
     * names go into a session temporary table in chunks; a duplicate placeholder name aborts
     * before the merge. The table is dropped in finally whether the merge ran or not. An empty
     * list skips all database work and lists nodes for no ids.
     */
    public List<ProjectElementNode> renameProjectElements(ProjectMerged projectMerged, List<ProjectElement> renameElements) {
        String partitionKey = projectMerged.getPartitionKey();
        String projectId = projectMerged.getId();
        var uuids = renameElements.stream().map(re -> re.getId().getUuid()).collect(Collectors.toList());
        if (uuids.size() > 0) {
            try {
                // create temporary table
                this.projectRepository.renameProjectElementDeclareTempTable();
                // insert the uuids and names in the session temp table
                BulkStatement.execute(
                        renameElements,
                        chunk -> {
                            this.projectRepository.renameProjectElementInsertTempTable(partitionKey, chunk);
                        });
                // Reports only the first duplicate name found, in the message.
                List<String> duplicatePlaceholders = this.projectRepository.renameProjectElementListDuplicatePlaceholders(
                        partitionKey, projectId);
                if (duplicatePlaceholders.size() > 0) {
                    throw new ProjectRenameException(messages.getMessage(
                            "vld.rename.placeholder.already_exists", new Object[]{duplicatePlaceholders.get(0)}));
                }
                // merge temp table with project element
                this.projectRepository.renameProjectElementMergeTempTable();
            } finally {
                // drop the temporary table
                this.projectRepository.renameProjectElementDropTempTable();
            }
        }
        return elementService.listProjectElementNodeByIds(projectMerged, uuids);
    }

    /**
     * Works on a clone, so setting the new hash leaves oldBucket's id intact for the relinking
     * queries that still need the old hash. Hash and folder both become the new name.
     */
    private Bucket resolveNewBucket(RenameBucketRequest request, Bucket oldBucket) {
        Bucket newBucket = cloneObject(oldBucket, Bucket.class);
        newBucket.getId().setHash(request.getNewName());
        newBucket.setFolder(request.getNewName());
        return newBucket;
    }

    /**
     * Builds the renamed element on a clone of the old one. The new hash is the new name plus the
     * extension. For example, "pump" with extension "pdf" gives "pump.pdf", and a null extension
     * gives just "pump".
     */
    private BucketElement resolveNewBucketElement(RenameRequest request, BucketElement oldBucketElement) {
        BucketElement newBucketElement = cloneObject(oldBucketElement, BucketElement.class);
        var extension = newBucketElement.getExt();
        String newHash = null;
        var mimeType = MimeTypes.of(newBucketElement);
        // TODO: domain refactory of MimeType specific elements
        if (MimeTypes.CPANO.equals(mimeType)) {
            // Cubic panoramas also carry the cubic front value between the name and the extension.
            newHash = request.getNewName()
                    .concat(newBucketElement.getCubic().getFront())
                    .concat(".").concat(extension);
        } else {
            newHash = request.getNewName()
                    .concat(extension == null
                            ? ""
                            : ".".concat(extension));
        }
        // The name is stored without extension. The hash holds the full file name.
        newBucketElement.setName(request.getNewName());
        newBucketElement.getId().setHash(newHash);
        // TODO: domain refactory of MimeType specific elements
        if (MimeTypes.SCALYPSO.equals(mimeType)) {
            // The target is rebuilt from the new name, e.g. "pump" gives "pump.syo".
            newBucketElement.setTarget(newBucketElement.getName().concat(".").concat("syo"));
        }
        // Thumbnail and tile attributes are recomputed by the plugin service for the renamed
        // element, for mime types that have them.
        if (mimeType.hasThumbs()) {
            // detect thumbnail limit and copy to element attribute
            ioService.pluginService().setThumbnailAttribute(newBucketElement);
        }
        if (mimeType.hasTiles()) {
            // detect tiles limits and copy to element attribute
            ioService.pluginService().setTilesAttribute(newBucketElement);
        }
        // done
        return newBucketElement;
    }

    /**
     * Rules for element names: after trimming they must be non-empty, at most 128 characters,
     * contain no slash of either kind and pass isRelativeName.
     */
    private void checkElementName(RenameRequest request) {
        request.trimNewName();
        // new name must not be empty
        if ((request.newName == null) || (request.newName.trim().length() == 0)) {
            throw new ProjectRenameException(messages.getMessage("vld.rename.name.required"));
        }
            if (request.newName.length() > 128) {
                throw new ProjectRenameException(messages.getMessage(
                        "vld.rename.name.maxlength", new Object[]{255}));
            }
        if (request.newName.contains("/") || request.newName.contains("\\")
                || !isRelativeName(request.newName)) {
            throw new ProjectRenameException("Invalid name: " + request.newName);
        }
    }

    /**
     * A name is relative when it does not start with a slash of either kind, has no "." or ".."
     * segment between slashes, and parses to a path with no root. For example, "a/../b" fails on
     * the ".." segment. A name that the platform cannot parse as a path also fails.
     */
    private static boolean isRelativeName(String name) {
        if (name.startsWith("/") || name.startsWith("\\")) {
            return false;
        }
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        try {
            // Rejects names that the platform parses as rooted but that do not start with a slash,
            // such as Windows drive roots.
            return Paths.get(name).getRoot() == null;
        } catch (InvalidPathException x) {
            return false;
        }
    }

    /**
     * Folder names follow the same empty and length rules as element names. Unlike element names
     * they may contain slashes, as long as isRelativeName accepts them.
     */
    private void checkFolderName(RenameBucketRequest request) {
        request.trimNewName();
        // new name must not be empty
        if ((request.newName == null) || (request.newName.trim().length() == 0)) {
            throw new ProjectRenameException(messages.getMessage("vld.rename.name.required"));
        }
            if (request.newName.length() > 128) {
                throw new ProjectRenameException(messages.getMessage(
                        "vld.rename.name.maxlength", new Object[]{255}));
            }
        if (!isRelativeName(request.newName)) {
            throw new ProjectRenameException("Invalid name: " + request.newName);
        }
    }

    /**
     * Deep copy through a JSON round trip with the shared mapper, so changes to the copy never
     * reach the source. Only what the mapper serializes and deserializes survives the copy.
     * Serialization failures become ProjectRenameException.
     */
    private <T> T cloneObject(T source, Class<T> clazz) {
        byte[] serialized = null;
        T target = null;
        try {
            serialized = this.mapper.writeValueAsBytes(source);
            target = this.mapper.readValue(serialized, clazz);
            serialized = null;
        } catch (IOException x) {
            throw new ProjectRenameException("Serialization error: " + x.getMessage(), x);
        } finally {
            serialized = null;
        }
        return target;
    }

    /**
     * List version of cloneObject. It builds a List-of-clazz type so that elements come back as
     * clazz rather than generic maps, in the source order.
     */
    private <T> List<T> cloneList(List<T> source, Class<T> clazz) {
        CollectionType javaType = this.mapper.getTypeFactory()
                .constructCollectionType(List.class, clazz);
        byte[] serialized = null;
        List<T> target = null;
        try {
            serialized = this.mapper.writeValueAsBytes(source);
            target = this.mapper.readValue(serialized, javaType);
            serialized = null;
        } catch (IOException x) {
            throw new ProjectRenameException("Serialization error: " + x.getMessage(), x);
        } finally {
            serialized = null;
        }
        return target;
    }
}
