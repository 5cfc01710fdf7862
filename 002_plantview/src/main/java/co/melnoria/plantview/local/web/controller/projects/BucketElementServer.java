/*
 * Streams the raw file of a bucket element under "b/e", taking the project from LocalProjectCache
 * instead of the project service. It looks up the element by project id, bucket hash and hash, and
 * rejects internal "plantview/" mime types with 404. It then opens the file under a read permit
 * from the file update registry and returns it inline. A missing file gives 404, and a file that
 * is being updated gives FileResponses.fileUpdating().
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.web.util.UrlUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.io.update.ReadPermitResource;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.FileResponses;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@WebController
@RequestMapping("b/e")
public class BucketElementServer {
    protected static final Logger logger = LoggerFactory.getLogger(BucketElementServer.class);

    @Autowired
    private IOService ioService;

    @Autowired
    private LocalProjectCache localCache;

    @Autowired
    private ProjectElementService elementService;

    /**
     * The ".+" patterns keep dotted hash values whole. The partition key is supplied by the
     * argument resolver, not by the URL.
     */
    @RequestMapping("s/{projectId}/{bucketHash:.+}/{hash:.+}")
    public ResponseEntity<?> serve(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                   @PathVariable String projectId,
                                   @PathVariable String bucketHash, @PathVariable String hash) throws IOException {

        final ProjectMerged projectMerged = localCache.getProject(partitionKey, projectId);
        final BucketElement bucketElement = elementService.selectBucketElementMicro(projectMerged.getPartitionKey(),
                BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash));
        // A null content type marks an element with an internal type and no file to stream.
        final String contentType = resolveContentType(bucketElement);

        if (contentType == null) {
            logger.warn("File has a complex mime type " + bucketElement.getId() + " " + bucketElement.getMimeType());
            return ResponseEntity.notFound().build();
        }

        // elementPath combines the project's local folder, the project and the element to locate
        // the stored file.
        final Path resourcePath = ioService.elementPath(projectMerged.localPath(), projectMerged.getProject(), bucketElement);
        final String notFoundMessage = "File not found " + bucketElement.getId() + " "
                + resourcePath.toAbsolutePath().toString();

        final ReadPermitResource resource;
        try {
            // Opening fails with NoSuchFileException if the file is gone, or with
            // FileUpdatingException if the registry reports it being updated. Each failure maps to
            // its own response.
            resource = ReadPermitResource.open(ioService.fileUpdateRegistry(), resourcePath);
        } catch (NoSuchFileException e) {
            logger.warn(notFoundMessage);
            return ResponseEntity.notFound().build();
        } catch (FileUpdateRegistry.FileUpdatingException e) {
            logger.debug(e.getMessage());
            return FileResponses.fileUpdating();
        }
        // The permit stays open because the body is streamed after this method returns.
        // closeAtRequestEnd is given the resource so it is closed when the request ends.
        FileResponses.closeAtRequestEnd(resource);

        return ResponseEntity.ok()
                .header("Content-Type", contentType)
                .header("Content-Disposition",
                        "inline;" + UrlUtils.contentFileNameUTF8(resourcePath.getFileName().toString()))
                .contentLength(resource.contentLength())
                .body(resource);
    }

    /**
     * Any mime type starting with "plantview/" yields null. Every other type is passed on as the
     * Content-Type unchanged.
     */
    private String resolveContentType(BucketElement e) {
        if (e.getMimeType().startsWith("plantview/")) {
            return null;
        }
        return e.getMimeType();
    }
}
