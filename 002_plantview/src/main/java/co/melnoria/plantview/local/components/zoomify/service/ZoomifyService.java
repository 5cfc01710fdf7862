package co.melnoria.plantview.local.components.zoomify.service;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.xparser.ParserException;
import co.melnoria.components.xparser.XNode;
import co.melnoria.components.xparser.XPathParser;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.zoomify.ZoomifyConfig;
import co.melnoria.plantview.local.components.zoomify.ZoomifyOptions;
import co.melnoria.plantview.local.components.zoomify.ZoomifySceneConfig;
import co.melnoria.plantview.local.components.zoomify.ZoomifySlideConfig;
import co.melnoria.plantview.local.security.ImageTokenService;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectElementNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * The main service to help the zoomify viewer to resolve configurations and resolve tiles folders.
 *
 */
@Service
public class ZoomifyService {

    /**
     * Used when ImageProperties.xml is missing, has no TILESIZE attribute or fails to parse, and
     * for folder elements.
     */
    public static final int DEFAULT_TILE_SIZE = 256;

    protected static final Logger logger = LoggerFactory.getLogger(ZoomifyService.class);

    @Autowired
    private IOService ioService;

    @Autowired
    private ImageTokenService imageTokenService;

    /**
     * Resolve directly Zoomify configuration from bucket element.
     *
     * @param projectMerged
     *            the project context
     * @param element
     *            the element to resolve for
     * @return the zoomify configuration for a Zoomify viewer
     */
    public ZoomifyConfig resolveConfiguration(ProjectMerged projectMerged, BucketElement element) {

        ZoomifyConfig zoomifyConfig = new ZoomifyConfig();

        // splits the full image or map mode
        if (MimeTypes.MAP.is(element.getMimeType())) {
            // Map elements get only the flag, so options and tileUrl stay null.
            zoomifyConfig.setWorldMap(true);
        } else {

            ZoomifyOptions options = resolveOptions(projectMerged, element);
            zoomifyConfig.setOptions(options);
            // Built as <context path>/ajax/zoomify/{projectId}/{bucketHash}/{hash} and encoded. It
            // needs a servlet request bound to the current thread, or Spring throws
            // IllegalStateException.
            zoomifyConfig.setTileUrl(ServletUriComponentsBuilder.fromCurrentContextPath()
                .pathSegment(
                    "ajax",
                    "zoomify",
                    element.getId().getProjectId(),
                    element.getId().getBucketHash(),
                    element.getId().getHash())
                .build()
                .encode()
                .toString());
        }

        return zoomifyConfig;
    }

    /**
     * Resolve Zoomify configuration directly from a project element.
     *
     * @param projectMerged
     *            the project context
     * @param node
     *            the element to resolve for
     * @return the zoomify configuration for a Zoomify viewer with scene context
     */
    public ZoomifyConfig resolveElementNodeConfiguration(ProjectMerged projectMerged, ProjectElementNode node) {
        // Wraps the base config, so the scene config shares its options object.
        ZoomifySceneConfig sceneConfig = ZoomifySceneConfig.from(
            resolveConfiguration(projectMerged, node.getBucketElement()));
        sceneConfig.setSceneId(node.getId().getUuid());
        sceneConfig.setNode(node);

        return sceneConfig;
    }

    /**
     * Resolve Zoomify configuration directly from bucket element in slide context.
     *
     * @param projectMerged
     *            the project context
     * @param bucketElement
     *            the element to resolve for
     * @param index
     *            the index of the slide image in the slide sequence
     * @return the zoomify configuration for a Zoomify viewer with scene context
     */
    public ZoomifyConfig resolveSlideConfiguration(ProjectMerged projectMerged, BucketElement bucketElement, int index) {
        ZoomifySlideConfig sceneConfig = ZoomifySlideConfig.from(
            resolveConfiguration(projectMerged, bucketElement));
        sceneConfig.setIndex(index);
        sceneConfig.setId(bucketElement.getId());
        // The same element checksum also goes into the options in the non-folder branch of
        // resolveOptions.
        sceneConfig.setChecksum(bucketElement.getChecksum());

        return sceneConfig;
    }

    /**
     * Resolve Zoomify options from bucket element.
     */
    private ZoomifyOptions resolveOptions(ProjectMerged projectMerged, BucketElement element) {
        ZoomifyOptions options = null;

        // Both branches dereference the account, so a principal must be present here.
        UserPrincipal account = UserPrincipal.resolveFromSecurityContext();

        if (MimeTypes.isFolder(element)) {
            // Folder elements take their size from the element itself, with the default tile size.
            // Tolerance and checksum stay null, and the size is never flipped by orientation.
            options = new ZoomifyOptions(element.getDimension().getWidth().intValue(),
                element.getDimension().getHeight().intValue(), DEFAULT_TILE_SIZE, imageTokenService
                    .generateToken(account.getAccountId(), account.getTimestamp()));
        } else {
            // ImageProperties.xml is read from the element's tiles folder.
            Path imageProperties = ioService.pluginService()
                .tilesPath(projectMerged.localPath(), projectMerged.local(), element)
                .resolve("ImageProperties.xml");

            TilesProperties tilesProperties = resolveTileProperties(element, imageProperties);
            // The five-argument constructor sets the default 0.8 tolerance and the element
            // checksum.
            options = new ZoomifyOptions(tilesProperties.width, tilesProperties.height, tilesProperties.tileSize,
                element.getChecksum(), imageTokenService.generateToken(account.getAccountId(),
                    account.getTimestamp()));

            // EXIF orientations above 4 are rotated by 90 degrees
            int orientation = element.getExif().getOrientationSafe();
            // Orientations 5 to 8 swap width and height. Orientations 1 to 4 keep them as they
            // are.
            if (orientation > 4)
                options.flipDimension();
        }

        // Always turned on for every non-map element.
        options.setUnloadInvisibleTiles(true);
        return options;
    }

    /**
     * Resolve width and height dimensions and tile size from element
     */
    protected TilesProperties resolveTileProperties(BucketElement element, Path imageProperties) {
        TilesProperties tilesProperties = new TilesProperties();
        // A missing file leaves width and height at 0 and the tile size at its default, unless the
        // element has its own dimension.
        if (Files.exists(imageProperties)) {
            try (BufferedReader reader = Files.newBufferedReader(imageProperties);) {
                XPathParser parser = new XPathParser(reader);
                XNode properties = parser.evalNode("/IMAGE_PROPERTIES");

                tilesProperties.width = properties.getIntAttribute("WIDTH", 0);
                tilesProperties.height = properties.getIntAttribute("HEIGHT", 0);
                tilesProperties.tileSize = properties.getIntAttribute("TILESIZE", DEFAULT_TILE_SIZE);
            } catch (IOException | ParserException e) {
                logger.error("Error resolving tile size on " + imageProperties + ": "
                        + ThrowableUtils.prettyPrintShort(e));
            }
        }

        // The element's dimension overrides the width and height read from the XML, but the
        // TILESIZE value from the XML is kept.
        if (element.hasDimension()) {
            tilesProperties.width = element.getDimension().getWidth();
            tilesProperties.height = element.getDimension().getHeight();
        }

        return tilesProperties;
    }

    /**
     * Width and height default to 0, and the tile size to DEFAULT_TILE_SIZE.
     */
    static class TilesProperties {
        int width;
        int height;
        int tileSize = DEFAULT_TILE_SIZE;
    }

}
// END OF co.melnoria.plantview.local.components.zoomify.service.ZoomifyService
