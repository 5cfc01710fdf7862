/*
 * Serves bucket elements over HTTP in two ways: as thumbnail images checked by an image token in
 * the query string, and as the raw element file for a partition key taken from the request. Both
 * endpoints load the merged project from the project cache and then the element by project id,
 * bucket hash and hash. They read the file while holding a read permit from the file update
 * registry. A missing file becomes 404, and a file the registry reports as being updated becomes
 * FileResponses.fileUpdating(). For thumbnails, resolveResourcePath chooses between a generated
 * thumbnail on disk and bundled placeholder images in fixedResources, which afterPropertiesSet
 * fills once the servlet context has been injected.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.web.util.UrlUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.io.update.ReadPermitResource;
import co.melnoria.plantview.local.components.io.utils.FilenameUtils;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.security.ImageTokenService;
import co.melnoria.plantview.local.web.handler.EntityCacheControlHandler;
import co.melnoria.plantview.local.web.handler.FileResponses;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Implements InitializingBean because the placeholder map needs the injected ServletContext to
 * resolve image paths, so it cannot be filled in a field initialiser.
 */
@WebController
@RequestMapping("bucket/elements")
public class BucketElementController implements InitializingBean {

    protected static final Logger logger = LoggerFactory.getLogger(BucketElementController.class);

    @Autowired
    private ServletContext servletContext;

    @Autowired
    private IOService ioService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ProjectElementService elementService;

    @Autowired
    private ServerModeInfoService modeInfoService;

    @Autowired
    private EntityCacheControlHandler cacheControlHandler;

    @Autowired
    private ImageTokenService imageTokenService;

    /**
     * Keys are "na_data_<type>", "na_cache_<type>" or the per-type strings from MimeTypes
     * previewPath()/croppedPath(). A lookup for a key that was never registered returns null, and
     * thumbnail turns that into 404. The map is only written in afterPropertiesSet.
     */
    private Map<String, Path> fixedResources = new HashMap<>();


    /**
     * The ".+" patterns keep path values that contain dots whole, so a hash with a dot is not cut
     * at its last dot by Spring's suffix handling.
     */
    @RequestMapping("thumbnail/{projectId}/{bucketHash:.+}/{hash:.+}/{type}")
    public ResponseEntity<byte[]> thumbnail(@PathVariable String projectId, @PathVariable String bucketHash,
                                            @PathVariable String hash, @PathVariable String type,
                                            @RequestParam Optional<String> t) throws Exception {
        // No token means 401, returned before any project or file lookup takes place.
        if (!t.isPresent()) {
            logger.debug("Image token is missing");
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        // The token maps to a user id, which then serves as the partition key for the project
        // lookup. An unknown token gives 401.
        Optional<String> partitionKeyOpt = imageTokenService.getUserid(t.get());
        if (!partitionKeyOpt.isPresent()) {
            logger.debug("Invalid image token {}", t.get());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        final String partitionKey = partitionKeyOpt.get();
        final ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);
        final BucketElement bucketElement = elementService.selectBucketElementMicro(projectMerged.getPartitionKey(),
                BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash));

        byte[] content;
        MediaType mediaType;
        // Returns either a thumbnail file from the cache or one of the fixed placeholder images.
        // It returns null only when no matching fixed image is registered.
        Path resourcePath = this.resolveResourcePath(projectMerged, bucketElement, type);
        // bucketElement may be null here, because resolveResourcePath accepts that case, so the id
        // is guarded and then printed as "null".
        String notFoundMessage = "Preview not found " + (bucketElement == null ? null : bucketElement.getId()) + " " + type;
        if (resourcePath == null) {
            return ResponseEntity.notFound().build();
        }
        // The permit is held only while the attributes and bytes are read. try-with-resources
        // releases it before the response is built, since the body is a byte array that is already
        // in memory.
        try (FileUpdateRegistry.Permit read = ioService.beginRead(resourcePath)) {
            final BasicFileAttributes attrs = Files.readAttributes(resourcePath, BasicFileAttributes.class);
            // A directory or other non-regular entry at the path is answered like a missing file
            // rather than being read.
            if (!attrs.isRegularFile()) {
                logger.warn(notFoundMessage);
                return ResponseEntity.notFound().build();
            }
            content = Files.readAllBytes(resourcePath);
        } catch (NoSuchFileException e) {
            logger.warn(notFoundMessage);
            return ResponseEntity.notFound().build();
        } catch (FileUpdateRegistry.FileUpdatingException e) {
            logger.debug(e.getMessage());
            return FileResponses.fileUpdating();
        }
        // The media type comes only from the file extension, because the served file may be a
        // placeholder PNG and not the element's own type.
        mediaType = resolveResourceMediaType(resourcePath);

        // The file name is encoded by UrlUtils for the Content-Disposition header. Caching rules
        // come from the shared cache-control handler.
        return ResponseEntity.ok().contentType(mediaType)
                .header("Content-Disposition",
                        "inline;" + UrlUtils.contentFileNameUTF8(resourcePath.getFileName().toString()))
                .cacheControl(cacheControlHandler.getCacheControl())
                .contentLength(content.length)
                .body(content);
    }

    /**
     * Streams the element's own file. Here the partition key is resolved from the request by the
     * argument resolver, not taken from an image token.
     */
    @RequestMapping("s/{projectId}/{bucketHash:.+}/{hash:.+}")
    public ResponseEntity<Resource> serve(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                          @PathVariable String projectId,
                                          @PathVariable String bucketHash, @PathVariable String hash) throws IOException {

        final ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);
        final BucketElement bucketElement = elementService.selectBucketElementMicro(projectMerged.getPartitionKey(),
                BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash));
        // A null result means the element has an internal "plantview/" type with no file to
        // stream, which the next lines answer with 404.
        final String contentType = resolveContentType(bucketElement);

        if (contentType == null) {
            logger.warn("File has a complex mime type " + bucketElement.getId() + " " + bucketElement.getMimeType());
            return ResponseEntity.notFound().build();
        }

        // This uses elementPath with getProject(), while the thumbnail checks use
        // elementTargetPath with local(). The two may point to different files.
        final Path resourcePath = ioService.elementPath(projectMerged.localPath(), projectMerged.getProject(), bucketElement);
        final String notFoundMessage = "File not found " + bucketElement.getId() + " "
                + resourcePath.toAbsolutePath().toString();

        final ReadPermitResource resource;
        try {
            // Unlike thumbnail, the permit is not closed in this method, because the Resource body
            // is read after serve returns. It is handed to closeAtRequestEnd instead.
            resource = ReadPermitResource.open(ioService.fileUpdateRegistry(), resourcePath);
        } catch (NoSuchFileException e) {
            logger.warn(notFoundMessage);
            return ResponseEntity.notFound().build();
        } catch (FileUpdateRegistry.FileUpdatingException e) {
            logger.debug(e.getMessage());
            return FileResponses.fileUpdating();
        }
        FileResponses.closeAtRequestEnd(resource);

        // Content-Type is set as a raw header from the stored mime string, so that string is
        // passed through without being parsed into a MediaType.
        return ResponseEntity.ok()
                .header("Content-Type", contentType)
                .header("Content-Disposition",
                        "inline;" + UrlUtils.contentFileNameUTF8(resourcePath.getFileName().toString()))
                .contentLength(resource.contentLength())
                .body(resource);
    }

    /**
     * Returns null for any mime type beginning with "plantview/" and returns every other type
     * unchanged, so "image/png" stays "image/png".
     */
    private String resolveContentType(BucketElement e) {
        if (e.getMimeType().startsWith("plantview/")) {
            return null;
        }
        return e.getMimeType();
    }

    /**
     * Only JPEG and PNG are recognised: a ".png" name maps to IMAGE_PNG when MimeTypes.PNG lists
     * that extension. Any other extension falls back to application/octet-stream.
     */
    private MediaType resolveResourceMediaType(Path path) {
        String ext = FilenameUtils.getExtension(path);

        if (MimeTypes.JPEG.hasExt(ext)) {
            return MediaType.IMAGE_JPEG;
        } else if (MimeTypes.PNG.hasExt(ext)) {
            return MediaType.IMAGE_PNG;
        }
        return MediaType.APPLICATION_OCTET_STREAM;
    }

    private Path resolveResourcePath(ProjectMerged project, BucketElement bucketElement, String type) {
        // Without an element, a project or a local folder, no thumbnail can be found, so the
        // data-not-available image for the requested type is used.
        if (bucketElement == null || project == null ||
                project.localPath() == null) {

            return handleDataNotAvailable(type);
        }

        switch (MimeTypes.of(bucketElement.getMimeType())) {
            // These types only ever show a generic icon for their type. The element file just has
            // to exist locally, after which control breaks to handleFixedResource.
            case CAD:
            case NAVISWORKS:
            case MICROSTATION:
            case REVIT:
            case JETSTREAM:
            case RECAP_RCS:
            case DOC:
            case DOCX:
            case XLS:
            case XLSX:
            case PPT:
            case PPTX:
            case ODT:
            case ODS:
            case ODP:
            case RTF:
            case TXT:
            case WMV:
            case MOV:
            case MP4:
            case MPEG:
            case AVI:
            case X_3GP:
            case ZIP:
            case RAR:
            case X_7Z:
                // This check runs in online mode too, unlike the RECAP and default branches, so a
                // missing local file always gives the data-not-available image.
                if (this.notExistsElementTargetPath(project, bucketElement)) {
                    return handleDataNotAvailable(type);
                }
                break;
            // These have no file to check and go straight to their type icon.
            case FOLDER:
            case PLACEHOLDER:
            case MAP:
                break;
            // When offline, RECAP needs its local file. With a thumbnail set, only the cached
            // thumbnail or the cache-not-available image is returned. Without one, control falls
            // to the type icon.
            case RECAP:
                Path recapPath = this.elementTargetPath(project, bucketElement);
                if (!modeInfoService.isOnlineMode() && !Files.exists(recapPath)) {
                    return handleDataNotAvailable(type);
                }
                if (bucketElement.getThumbnail() != null) {
                    Path cachepath = this.thumbnailPath(project, bucketElement, type);
                    if (Files.exists(cachepath)) {
                        return cachepath;
                    }
                    return handleCacheNotAvailable(type);
                }
                break;
            // Every other type needs a generated thumbnail and never falls back to a type icon. In
            // online mode the source file need not be local, but a missing thumbnail still gives
            // the cache-not-available image.
            default:
                Path elementPath = this.elementTargetPath(project, bucketElement);
                if (!modeInfoService.isOnlineMode() && !Files.exists(elementPath)) {
                    return handleDataNotAvailable(type);
                }
                Path cachePath = this.thumbnailPath(project, bucketElement, type);
                if (Files.exists(cachePath)) {
                    return cachePath;
                }
                return handleCacheNotAvailable(type);
        }

        // The key is built as type + "/" + mime type. For type "cropped" and mime m, the lookup is
        // "cropped/m".
        return handleFixedResource(type, bucketElement.getMimeType());
    }


    /**
     * Resolves the element's location under the project's local folder through IOService, using
     * the local part of the merged project.
     */
    private Path elementTargetPath(ProjectMerged project, BucketElement bucketElement) {
        return ioService.elementTargetPath(project.localPath(), project.local(), bucketElement);
    }

    private boolean existsElementTargetPath(ProjectMerged project, BucketElement bucketElement){
        return Files.exists(this.elementTargetPath(project, bucketElement));
    }

    private boolean notExistsElementTargetPath(ProjectMerged project, BucketElement bucketElement){
        return !this.existsElementTargetPath(project, bucketElement);
    }


    /**
     * The thumbnail location depends on the requested type, so preview and cropped images are
     * separate files.
     */
    private Path thumbnailPath(ProjectMerged project, BucketElement bucketElement, String type) {
        return ioService.pluginService().thumbnailPath(project.localPath(), project.local(), bucketElement, type);
    }

    /**
     * The lookup succeeds only if MimeTypes' previewPath()/croppedPath() produced exactly this
     * "type/mime" string at registration.
     */
    protected Path handleFixedResource(String type, String mimeType) {
        String typePath = type.concat("/").concat(mimeType);
        return fixedResources.get(typePath);
    }

    /**
     * Only "preview" and "cropped" are registered, so any other type yields null and the request
     * is answered with 404.
     */
    protected Path handleDataNotAvailable(String type) {
        return fixedResources.get("na_data_".concat(type));
    }

    protected Path handleCacheNotAvailable(String type) {
        return fixedResources.get("na_cache_".concat(type));
    }

    /**
     * Spring calls this once after injection and before the bean serves requests. Entries for the
     * same key would overwrite each other, and later calls win.
     */
    public void afterPropertiesSet() throws Exception {

        // These placeholders are keyed by thumbnail type only, for any element whose data or
        // cached thumbnail is missing.
        addFixedResource("na_data_preview", "/img/thumbler/data_not_available_preview.png");
        addFixedResource("na_data_cropped", "/img/thumbler/data_not_available_cropped.png");

        addFixedResource("na_cache_preview", "/img/thumbler/cache_not_available_preview.png");
        addFixedResource("na_cache_cropped", "/img/thumbler/cache_not_available_cropped.png");

        // Per-type icons are keyed by the type's own preview and cropped paths. Several types
        // share one image file, such as the Word, Excel and video icons.
        addFixedResource(MimeTypes.FOLDER.previewPath(), "/img/thumbler/folder_preview.png");
        addFixedResource(MimeTypes.FOLDER.croppedPath(), "/img/thumbler/folder_cropped.png");

        addFixedResource(MimeTypes.PLACEHOLDER.previewPath(), "/img/thumbler/placeholder_preview.png");
        addFixedResource(MimeTypes.PLACEHOLDER.croppedPath(), "/img/thumbler/placeholder_cropped.png");

        addFixedResource(MimeTypes.MAP.previewPath(), "/img/thumbler/map_preview.png");
        addFixedResource(MimeTypes.MAP.croppedPath(), "/img/thumbler/map_cropped.png");

        addFixedResource(MimeTypes.CAD.previewPath(), "/img/thumbler/acad_preview.png");
        addFixedResource(MimeTypes.CAD.croppedPath(), "/img/thumbler/acad_cropped.png");

        addFixedResource(MimeTypes.NAVISWORKS.previewPath(), "/img/thumbler/navisworks_preview.png");
        addFixedResource(MimeTypes.NAVISWORKS.croppedPath(), "/img/thumbler/navisworks_cropped.png");

        addFixedResource(MimeTypes.MICROSTATION.previewPath(), "/img/thumbler/microstation_preview.png");
        addFixedResource(MimeTypes.MICROSTATION.croppedPath(), "/img/thumbler/microstation_cropped.png");

        addFixedResource(MimeTypes.JETSTREAM.previewPath(), "/img/thumbler/jetstream_preview.png");
        addFixedResource(MimeTypes.JETSTREAM.croppedPath(), "/img/thumbler/jetstream_cropped.png");

        addFixedResource(MimeTypes.REVIT.previewPath(), "/img/thumbler/recap_preview.png");
        addFixedResource(MimeTypes.REVIT.croppedPath(), "/img/thumbler/recap_cropped.png");

        addFixedResource(MimeTypes.RECAP.previewPath(), "/img/thumbler/recap_preview.png");
        addFixedResource(MimeTypes.RECAP.croppedPath(), "/img/thumbler/recap_cropped.png");

        addFixedResource(MimeTypes.RECAP_RCS.previewPath(), "/img/thumbler/recap_preview.png");
        addFixedResource(MimeTypes.RECAP_RCS.croppedPath(), "/img/thumbler/recap_cropped.png");

        addFixedResource(MimeTypes.DOC.previewPath(), "/img/thumbler/word_preview.png");
        addFixedResource(MimeTypes.DOC.croppedPath(), "/img/thumbler/word_cropped.png");

        addFixedResource(MimeTypes.DOCX.previewPath(), "/img/thumbler/word_preview.png");
        addFixedResource(MimeTypes.DOCX.croppedPath(), "/img/thumbler/word_cropped.png");

        addFixedResource(MimeTypes.XLS.previewPath(), "/img/thumbler/excel_preview.png");
        addFixedResource(MimeTypes.XLS.croppedPath(), "/img/thumbler/excel_cropped.png");

        addFixedResource(MimeTypes.XLSX.previewPath(), "/img/thumbler/excel_preview.png");
        addFixedResource(MimeTypes.XLSX.croppedPath(), "/img/thumbler/excel_cropped.png");

        addFixedResource(MimeTypes.PPT.previewPath(), "/img/thumbler/powerpoint_preview.png");
        addFixedResource(MimeTypes.PPT.croppedPath(), "/img/thumbler/powerpoint_cropped.png");

        addFixedResource(MimeTypes.PPTX.previewPath(), "/img/thumbler/powerpoint_preview.png");
        addFixedResource(MimeTypes.PPTX.croppedPath(), "/img/thumbler/powerpoint_cropped.png");

        addFixedResource(MimeTypes.ODT.previewPath(), "/img/thumbler/odt_preview.png");
        addFixedResource(MimeTypes.ODT.croppedPath(), "/img/thumbler/odt_cropped.png");

        addFixedResource(MimeTypes.ODS.previewPath(), "/img/thumbler/ods_preview.png");
        addFixedResource(MimeTypes.ODS.croppedPath(), "/img/thumbler/ods_cropped.png");

        addFixedResource(MimeTypes.ODP.previewPath(), "/img/thumbler/odp_preview.png");
        addFixedResource(MimeTypes.ODP.croppedPath(), "/img/thumbler/odp_cropped.png");

        addFixedResource(MimeTypes.RTF.previewPath(), "/img/thumbler/rtf_preview.png");
        addFixedResource(MimeTypes.RTF.croppedPath(), "/img/thumbler/rtf_cropped.png");

        addFixedResource(MimeTypes.TXT.previewPath(), "/img/thumbler/txt_preview.png");
        addFixedResource(MimeTypes.TXT.croppedPath(), "/img/thumbler/txt_cropped.png");

        addFixedResource(MimeTypes.WMV.previewPath(), "/img/thumbler/video_preview.png");
        addFixedResource(MimeTypes.WMV.croppedPath(), "/img/thumbler/video_cropped.png");

        addFixedResource(MimeTypes.MOV.previewPath(), "/img/thumbler/video_preview.png");
        addFixedResource(MimeTypes.MOV.croppedPath(), "/img/thumbler/video_cropped.png");

        addFixedResource(MimeTypes.MP4.previewPath(), "/img/thumbler/video_preview.png");
        addFixedResource(MimeTypes.MP4.croppedPath(), "/img/thumbler/video_cropped.png");

        addFixedResource(MimeTypes.MPEG.previewPath(), "/img/thumbler/video_preview.png");
        addFixedResource(MimeTypes.MPEG.croppedPath(), "/img/thumbler/video_cropped.png");

        addFixedResource(MimeTypes.AVI.previewPath(), "/img/thumbler/video_preview.png");
        addFixedResource(MimeTypes.AVI.croppedPath(), "/img/thumbler/video_cropped.png");

        addFixedResource(MimeTypes.X_3GP.previewPath(), "/img/thumbler/video_preview.png");
        addFixedResource(MimeTypes.X_3GP.croppedPath(), "/img/thumbler/video_cropped.png");

        addFixedResource(MimeTypes.ZIP.previewPath(), "/img/thumbler/archive_preview.png");
        addFixedResource(MimeTypes.ZIP.croppedPath(), "/img/thumbler/archive_cropped.png");

        addFixedResource(MimeTypes.RAR.previewPath(), "/img/thumbler/archive_preview.png");
        addFixedResource(MimeTypes.RAR.croppedPath(), "/img/thumbler/archive_cropped.png");

        addFixedResource(MimeTypes.X_7Z.previewPath(), "/img/thumbler/archive_preview.png");
        addFixedResource(MimeTypes.X_7Z.croppedPath(), "/img/thumbler/archive_cropped.png");
    }

    /**
     * Turns a servlet context resource URL into a file system path. Malformed URL or URI errors
     * are logged and the key is left out, so later lookups for it return null.
     */
    private void addFixedResource(String mimePath, String servletContextResourcePath) {
        try {
            fixedResources.put(mimePath,
                    new File(servletContext.getResource(servletContextResourcePath).toURI()).toPath());
        } catch (MalformedURLException | URISyntaxException e) {
            logger.error("Unable to resolve fixed resource path, mimePath=" + mimePath +
                    ", servletContextResource=" + servletContextResourcePath, e);
        }
    }
}
