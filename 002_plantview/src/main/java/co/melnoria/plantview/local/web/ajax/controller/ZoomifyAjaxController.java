/*
 * Serves Zoomify viewer data: a configure endpoint that returns the bucket element, optional tree
 * nodes and the resolved Zoomify configuration; a scenes endpoint; and a tile endpoint that
 * returns JPEG tile bytes. configure and scenes take the partition key from the argument resolver.
 * tile has no such argument, so it takes an image token in query parameter t and uses the user id
 * it maps to as the partition key. For folder elements, tiles are read from a shared folder-tiles
 * directory that initialize locates after injection; for other elements, the plugin service
 * computes the path. Tile files are read while holding an IOService read permit, and a file being
 * updated gets FileResponses.fileUpdating() instead of its bytes.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.web.util.UrlUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.BucketElementNotFoundException;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.zoomify.ZoomifyConfig;
import co.melnoria.plantview.local.components.zoomify.service.ZoomifyService;
import co.melnoria.plantview.local.security.ImageTokenService;
import co.melnoria.plantview.local.web.handler.EntityCacheControlHandler;
import co.melnoria.plantview.local.web.handler.FileResponses;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectElementNode;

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

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping(value = "ajax/zoomify")
public class ZoomifyAjaxController {

	protected static final Logger logger = LoggerFactory.getLogger(ZoomifyAjaxController.class);

	@Autowired
	private ServletContext servletContext;

	@Autowired
	private ZoomifyService zoomifyService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private LocalProjectCache localProjectCache;

	@Autowired
	private IOService ioService;

	@Autowired
	private EntityCacheControlHandler cacheControlHandler;

	@Autowired
	private ImageTokenService imageTokenService;

	/**
	 * The ":.+" patterns keep the whole segment, dots included, in the hash variables, so Spring
	 * does not treat the text after a dot as a file extension.
	 */
	@RequestMapping(value = "{projectId}/{bucketHash:.+}/{hash:.+}/configure")
	@ResponseBody
	public ResponseEntity<Object> configure(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
													@PathVariable String projectId,
													@PathVariable String bucketHash,
													@PathVariable String hash,
													@RequestParam Optional<String> nodeId,
													@RequestParam Optional<String> parentId) throws IOException {

		// preserve the actual asked project, resolved from the cache
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		// Serialized as JSON with the keys element, node, parent and configuration; node and
		// parent appear only when their ids were given.
		Map<String,Object> response = new HashMap<>();

		// element is required in any case (either it has a configuration either is element projectcard has a configuration).
		BucketElement element = elementService.selectBucketElement(merged, BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash));
		// A missing element aborts the request with BucketElementNotFoundException before any
		// configuration is resolved.
		if (element == null) {
			throw new BucketElementNotFoundException(merged, bucketHash, hash);
		}
		response.put("element", element);

		ZoomifyConfig configuration = null;

		ProjectElementNode node = null;
		ProjectElementNode parent = null;

		if (nodeId.isPresent()) {
			node = elementService.selectProjectElementNode(merged, nodeId.get());
			response.put("node", node);
		}

		if (parentId.isPresent()) {
			parent = elementService.selectProjectElementNode(merged, parentId.get());
			response.put("parent", parent);
		}

		// The node configuration is used only when both ids are present; for example, nodeId=n1
		// without parentId still resolves the configuration from the element.
		if (nodeId.isPresent() && parentId.isPresent()) {
			configuration = zoomifyService.resolveElementNodeConfiguration(merged, node);
		}
		else {
			configuration = zoomifyService.resolveConfiguration(merged, element);
		}

		response.put("configuration", configuration);

		// A null configuration gives a 404, but the body still carries the element and any nodes
		// already put in the map.
		return new ResponseEntity<>(response, configuration == null ? HttpStatus.NOT_FOUND : HttpStatus.OK);
	}

	@RequestMapping(value = "{projectId}/scenes/{parentUuid}")
	@ResponseBody
	public ResponseEntity<Map<String,Object>> scenes(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
													@PathVariable String projectId,
													@PathVariable String parentUuid) throws IOException {

		// preserve the actual asked project, resolved from the cache
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		// The scenes are looked up by the parent's project element id, which is built from the
		// path project id and parentUuid.
		return ResponseEntity.ok(elementService.mapZoomifyScenes(merged, BaseProjectElement.ProjectElementId.of(projectId, parentUuid)));
	}
	
	@RequestMapping(value = "{projectId}/{bucketHash:.+}/{hash:.+}/{tileGroup}/{tile}")
	public ResponseEntity<byte[]> tile(@PathVariable String projectId,
	                                    @PathVariable String bucketHash,
	                                    @PathVariable String hash,
	                                    @PathVariable String tileGroup,
	                                    @PathVariable String tile,
	                                    @RequestParam Optional<String> t) throws IOException {

		// Without a token the request is answered 401 before any lookup takes place.
		if (!t.isPresent()) {
			logger.debug("Image token is missing");
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
		}

		// The token is resolved to a user id, which then serves as the partition key for the
		// project lookup.
		Optional<String> partitionKeyOpt = imageTokenService.getUserid(t.get());
		if (!partitionKeyOpt.isPresent()) {
			logger.debug("Invalid image token {}", t.get());
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
		}
		String partitionKey = partitionKeyOpt.get();

		// Both names must be single path segments before they are used to build a file path; for
		// example, tile "../a" contains '/' and gets a 404.
		if (!isSingleNameSegment(tileGroup) || !isSingleNameSegment(tile)) {
			logger.warn("Tile not found, invalid tile name {}/{}", tileGroup, tile);
			return ResponseEntity.notFound().build();
		}
		
		ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);

		// The element is looked up with the partition key taken from the merged project, not with
		// the token's value directly.
		BucketElement bucketElement = elementService.selectBucketElementMicro(projectMerged.getPartitionKey(), BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash));
		if (bucketElement == null) {
			throw new BucketElementNotFoundException(projectMerged, bucketHash, hash);
		}

		Path tilePath = resolveInputPath(projectMerged, bucketElement, tileGroup, tile);

		final byte[] content;
		// The message is built once, before the read, so both not-found branches log the same
		// text, including the resolved path.
		final String notFoundMessage = "Tile not found " + bucketElement.getId() + ", " + tilePath;

		// Try-with-resources releases the read permit even on the early 404 return; a missing file
		// makes readAttributes throw NoSuchFileException.
		try (FileUpdateRegistry.Permit permit = ioService.beginRead(tilePath)) {
			BasicFileAttributes attributes = Files.readAttributes(tilePath, BasicFileAttributes.class);
			// A directory or other non-regular entry at the tile path is treated as not found
			// instead of being read.
			if (!attributes.isRegularFile()) {
				logger.warn(notFoundMessage);
				return ResponseEntity.notFound().build();
			}

			content = Files.readAllBytes(tilePath);
		}
		catch (NoSuchFileException e) {
			logger.warn(notFoundMessage);
			return ResponseEntity.notFound().build();
		}
		catch (FileUpdateRegistry.FileUpdatingException e) {
			logger.debug(e.getMessage());
			return FileResponses.fileUpdating();
		}

		// The response is always typed JPEG, shown inline under the file's UTF-8 encoded name,
		// with the shared cache-control policy and an exact content length.
		return ResponseEntity.ok()
				.contentType(MediaType.IMAGE_JPEG)
				.header(HttpHeaders.CONTENT_DISPOSITION, "inline;" + UrlUtils.contentFileNameUTF8(tilePath.getFileName().toString()))
				.cacheControl(cacheControlHandler.getCacheControl())
				.contentLength(content.length)
				.body(content);
	}

	/**
	 * Rejects null, empty, "." and "..", plus any name containing '/', '\\', NUL or ':', so that
	 * resolving it adds exactly one entry below its parent.
	 */
	private static boolean isSingleNameSegment(final String name) {
		if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0 && name.indexOf(':') < 0;
	}

	/**
	 * Set once by initialize; it stays null if the resource URL could not be converted to a path.
	 */
	protected Path folderTilesPath = null;

	@PostConstruct
	protected void initialize() {
		try {
			// File(URI) needs a file: URI, so this works only when the web application's
			// /img/zoomify/folder-tiles resource is served from the file system.
			folderTilesPath = new File(servletContext.getResource("/img/zoomify/folder-tiles").toURI()).toPath();
		}
		catch (MalformedURLException | URISyntaxException e) {
			logger.error("Unable to resolve folder element tiles path", e);
		}
	}

	protected Path resolveInputPath(final ProjectMerged projectMerged,
									final BucketElement bucketElement,
									final String tileGroup,
									final String tile) {

		Path tilePath = null;
		if (MimeTypes.FOLDER.is(bucketElement.getMimeType())) {
			// Folder elements share static tiles, and ".jpg" is appended when missing; for
			// example, group "g" with tile "0-0-0" resolves to folder-tiles/g/0-0-0.jpg.
			tilePath = folderTilesPath.resolve(tileGroup).resolve(tile.endsWith(".jpg") ? tile : tile.concat(".jpg"));
		}
		else {
			// The plugin service computes the tile path for every non-folder element from the
			// project's local path, the element, and the two names.
			tilePath = ioService.pluginService().zoomifyTilesPath(projectMerged.localPath(), projectMerged.local(), bucketElement, tileGroup, tile);
		}

		return tilePath;
	}

}
