/*
 * Streams files stored in a project's buckets over HTTP, such as scripts, styles and images. Each
 * of the two endpoints loads the project's ProjectMerged from the cache and resolves a bucket
 * element: serveNode does this through an element node uuid, and serveElement through a bucket
 * hash and element hash. servePlantviewEntity then maps the URL text after the matched pattern
 * onto a path under the element's bucket directory and rejects paths that escape it. serveEntity
 * opens the file through the file update registry and builds the response: 404 when the file is
 * missing, a file-updating response while it is being written, otherwise 200 with caching headers.
 */
package co.melnoria.plantview.local.web.server.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.web.util.UrlUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.io.update.ReadPermitResource;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.web.handler.FileResponses;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectElementNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Serve Project elements meant for use by javascript, css, images, etc.
 */
@WebController
@RequestMapping("server")
public class ServerController {

    protected static final Logger logger = LoggerFactory.getLogger(ServerController.class);

    protected static final String SERVE_NODE_PATH = "serve-node/{projectId}/{elementUuid}";
    /**
     * The ".+" regex lets bucketHash and hash contain dots.
     */
    protected static final String SERVE_ELEMENT_PATH = "serve-element/{projectId}/{bucketHash:.+}/{hash:.+}";

    /**
     * Shared 404 with no body, returned whenever no element or no allowed path is found.
     */
    protected static final ResponseEntity<Void> NOT_FOUND_ENTITY = new ResponseEntity<>(HttpStatus.NOT_FOUND);

    @Autowired
    ProjectService projectService;

    @Autowired
    ProjectElementService elementService;

    @Autowired
    IOService ioService;

    /**
     * @return The contents of the <uuid>.'/**' subresource of the element node
     */
    @ResponseBody
    @RequestMapping(SERVE_NODE_PATH + "/**")
    public ResponseEntity<?> serveNode(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                       HttpServletRequest request,
                                       @PathVariable String projectId,
                                       @PathVariable String elementUuid) throws IOException {
        // retrieves ProjectMerged from cache in most cases
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
        // When no node matches the uuid, null is passed on and the caller receives 404.
        ProjectElementNode node = elementService.selectProjectElementNode(merged, elementUuid);
        return servePlantviewEntity(
                request,
                merged,
                node != null ? node.getBucketElement() : null
        );
    }

    /**
     * @return The contents of the <name>.'/**' subresource of the bucket element
     */
    @ResponseBody
    @RequestMapping(SERVE_ELEMENT_PATH + "/**")
    public ResponseEntity<?> serveElement(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                     HttpServletRequest request,
                                     @PathVariable String projectId,
                                     @PathVariable String bucketHash,
                                     @PathVariable String hash) throws IOException {
        // retrieves ProjectMerged from cache in most cases
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
        // Builds the element's composite id from the three path variables; the lookup below uses
        // the partition key stored on the merged project.
        BaseBucketElement.BucketElementId bei = new BaseBucketElement.BucketElementId();
        bei.setProjectId(projectId);
        bei.setBucketHash(bucketHash);
        bei.setHash(hash);

        BucketElement element = elementService.selectBucketElementLight(merged.getPartitionKey(), bei);
        return servePlantviewEntity(request, merged, element);
    }

    // =======================================================================
    // internal
    // =======================================================================

    /**
     * @param element only a few basic BucketElement properties (id, bucket, mimeType, name) are used.
     */
    protected ResponseEntity<?> servePlantviewEntity(HttpServletRequest request,
                                          ProjectMerged projectMerged,
                                          BucketElement element) throws IOException {
        // Stays 404 when the element lookup returned null.
        ResponseEntity<?> entity = NOT_FOUND_ENTITY;
        if (element != null) {
            String remainder = extractPathFromPattern(request);
            Path bucketPath = ioService.bucketPath(projectMerged.localPath(), projectMerged.local(), element.getBucket());
            // TRUVIEW elements keep their files in a subdirectory named after the element, so the
            // remainder is resolved from there.
            if(MimeTypes.TRUVIEW.is(element.getMimeType())) {
                bucketPath = bucketPath.resolve(element.getName());
            }
            // append remainder of path
            Path targetPath = bucketPath.resolve(remainder);
            // Normalizing removes ".." segments before the prefix check, so a remainder like
            // "../other/x" that resolves outside the bucket (or outside the TRUVIEW subdirectory)
            // gets 404 instead of being read.
            if (!targetPath.toAbsolutePath().normalize().startsWith(bucketPath.toAbsolutePath().normalize())) {
                return NOT_FOUND_ENTITY;
            }
            entity = serveEntity(element, targetPath);
        }
        return entity;
    }

    protected ResponseEntity<?> serveEntity(BucketElement element, Path targetPath) throws IOException {
        // The message is built up front so both the log line and the 404 can report the element id
        // and the absolute path.
        String notFoundMessage = "File not found " + element.getId() + " " + targetPath.toAbsolutePath().toString();
        ReadPermitResource resource;
        try {
            // Opening goes through the file update registry; a file currently being updated raises
            // FileUpdatingException instead of being read.
            resource = ReadPermitResource.open(ioService.fileUpdateRegistry(), targetPath);
        } catch (NoSuchFileException e) {
            logger.warn(notFoundMessage);
            return ResponseEntity.notFound().build();
        } catch (FileUpdateRegistry.FileUpdatingException e) {
            logger.debug(e.getMessage());
            return FileResponses.fileUpdating();
        }
        // The resource is streamed as the body after this method returns, so it is closed when the
        // request ends, not here.
        FileResponses.closeAtRequestEnd(resource);

        MediaType mediaType = ActivationMediaTypeFactory.getMediaType(targetPath);
        // Served inline with a UTF-8 file name, cacheable for 30 days, with last-modified taken
        // from the file and length taken from the opened resource.
        return ResponseEntity.ok()
                .contentType(mediaType)
                .header("Content-Disposition",
                        "inline;" + UrlUtils.contentFileNameUTF8(targetPath.getFileName().toString()))
                .cacheControl(CacheControl.maxAge(30L, TimeUnit.DAYS))
                .lastModified(Files.getLastModifiedTime(targetPath).toMillis())
                .contentLength(resource.contentLength())
                .body(resource);
    }

    /**
     * This extracts text remaining after current end point.
     *
     * @return The portion of the URI after the end of the pattern
     */
    public static String extractPathFromPattern(final HttpServletRequest request) {
        // Both attributes are set by Spring's handler mapping once it has matched the request.
        String path = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
        String bestMatchPattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);

        AntPathMatcher apm = new AntPathMatcher();
        String finalPath = apm.extractPathWithinPattern(bestMatchPattern, path);

        return finalPath;
    }
}
