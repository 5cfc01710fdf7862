/*
 * A Spring MVC controller under ajax/panorama with two groups of handlers. The JSON handlers
 * receive the signed-in user's partition key, load the merged project from LocalProjectCache, and
 * hand off to PannellumService or PannellumScenesService. The image handlers carry no session:
 * serve turns the token t into an account id through ImageTokenService, loads the project by that
 * id through ProjectService, resolves the file with a per-route BiFunction, and streams it under a
 * read permit from the file update registry. Path variables that become file names are checked as
 * single name segments before any path is built.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.web.util.UrlUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.BucketElementNotFoundException;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.io.update.ReadPermitResource;
import co.melnoria.plantview.local.components.pannellum.BaseConfig;
import co.melnoria.plantview.local.components.pannellum.service.PannellumScenesService;
import co.melnoria.plantview.local.components.pannellum.service.PannellumService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.security.ImageTokenService;
import co.melnoria.plantview.local.web.handler.EntityCacheControlHandler;
import co.melnoria.plantview.local.web.handler.FileResponses;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.plantview.local.web.server.controller.ActivationMediaTypeFactory;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectElementNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Data of the panorama viewer (Pannellum): configurations and scenes for the signed-in user, and
 * the images the configurations point at (multires tiles, cube faces, equirectangular image), which
 * bypass the security filter chain and are authorised by the image token {@code t} instead.
 */
@WebController
@RequestMapping(value = "ajax/panorama")
public class PanoramaAjaxController {

	protected static final Logger logger = LoggerFactory.getLogger(PanoramaAjaxController.class);

	@Autowired
	private PannellumService pannellumService;

	@Autowired
	private PannellumScenesService scenesService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private LocalProjectCache localProjectCache;

	@Autowired
	private IOService ioService;

	/**
	 * Supplies the Cache-Control header for every image that is served.
	 */
	@Autowired
	private EntityCacheControlHandler cacheControlHandler;

	@Autowired
	private ImageTokenService imageTokenService;

	/**
	 * With nodeId and parentId the tour configuration of that node, else the standalone
	 * configuration of the element (measure: a scan on its own tiles, for measuring).
	 */
	@RequestMapping(value = "{projectId}/{bucketHash:.+}/{hash:.+}/configure")
	@ResponseBody
	public ResponseEntity<Object> configure(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
			@PathVariable String projectId,
			@PathVariable String bucketHash,
			@PathVariable String hash,
			@RequestParam Optional<String> nodeId,
			@RequestParam Optional<String> parentId,
			@RequestParam(defaultValue = "false") boolean measure) {

		// The partition key comes from the resolver, not from a request parameter, so the project
		// is always looked up for the signed-in user.
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		BucketElement element = elementService.selectBucketElement(merged, BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash));
		// A missing element throws instead of returning 404, so the response is decided by
		// whatever handles BucketElementNotFoundException.
		if (element == null) {
			throw new BucketElementNotFoundException(merged, bucketHash, hash);
		}
		Map<String, Object> response = new HashMap<>();
		response.put("element", element);

		Object configuration = null;
		// A tour needs both nodeId and parentId; with only one of them, the call falls to the
		// standalone branch.
		if (nodeId.isPresent() && parentId.isPresent()) {
			ProjectElementNode node = elementService.selectProjectElementNode(merged, nodeId.get());
			response.put("node", node);
			// An unknown node is still put into the body as null, and leaves the configuration
			// null, which gives 404 below.
			if (node != null) {
				configuration = pannellumService.resolveTourConfiguration(merged, node, parentId.get());
			}
		} else if (MimeTypes.isPano(element.getMimeType()) || MimeTypes.isScan(element.getMimeType())) {
			configuration = pannellumService.resolveStandaloneConfiguration(merged, element, measure);
		}
		response.put("configuration", configuration);

		// The body is sent with either status, so a 404 still carries the element and, for tours,
		// the node.
		return new ResponseEntity<>(response, configuration == null ? HttpStatus.NOT_FOUND : HttpStatus.OK);
	}

	/** The scenes placed on a parent element (plan or map), as keyed by PannellumScenesService.mapScenes. */
	@RequestMapping(value = "{projectId}/scenes/{parentUuid}")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> scenes(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
			@PathVariable String projectId,
			@PathVariable String parentUuid) throws InterruptedException, ExecutionException {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		// The parent is addressed by project id and uuid, within the project merged for the
		// signed-in user.
		return ResponseEntity.ok(scenesService.mapScenes(merged, BaseProjectElement.ProjectElementId.of(projectId, parentUuid)));
	}

	/** Configurations of the given scenes (node uuids), keyed by scene id. */
	@PostMapping(value = "{projectId}/scenes/configure")
	@ResponseBody
	public ResponseEntity<Map<String, BaseConfig>> configureScenes(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
			@PathVariable String projectId,
			@RequestBody List<String> sceneIds) throws InterruptedException, ExecutionException {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		// Scene ids arrive as a JSON array in the POST body.
		return ResponseEntity.ok(scenesService.configureScenes(merged, sceneIds));
	}

	/*
	 * The image handlers are all named tile: AuditMvcAspect leaves PanoramaAjaxController.tile(..)
	 * out of the audit, as these requests carry no session.
	 */

	/** Multires tile: basePath + /%l/%s/%y/%x + .jpg, under the element's tiles folder. */
	@RequestMapping(value = "{projectId}/{bucketHash:.+}/{hash:.+}/{level}/{face}/{y}/{x:.+}")
	public ResponseEntity<?> tile(@PathVariable String projectId,
			@PathVariable String bucketHash,
			@PathVariable String hash,
			@PathVariable String level,
			@PathVariable String face,
			@PathVariable String y,
			@PathVariable String x,
			@RequestParam Optional<String> t) throws IOException {
		// Each of the four segments must be one plain file name, so each resolve below adds
		// exactly one name; example: a level of ".." or an x containing a backslash gives 404
		// before any path is built.
		if (!isSingleNameSegment(level) || !isSingleNameSegment(face) || !isSingleNameSegment(y) || !isSingleNameSegment(x)) {
			return ResponseEntity.notFound().build();
		}
		// Resolves to level/face/y/x under the tiles folder; x keeps its extension because the
		// mapping's :.+ pattern keeps the dot.
		return serve(projectId, bucketHash, hash, t, (merged, element) -> tilesPath(merged, element)
				.resolve(level).resolve(face).resolve(y).resolve(x));
	}

	/** The equirectangular image: the element's own file. */
	@RequestMapping(value = "{projectId}/{bucketHash:.+}/{hash:.+}/equirectangular")
	public ResponseEntity<?> tile(@PathVariable String projectId,
			@PathVariable String bucketHash,
			@PathVariable String hash,
			@RequestParam Optional<String> t) throws IOException {
		// The more specific literal route wins over the {face} route for the segment
		// equirectangular; the file served is the element's own, not a file in the tiles folder.
		return serve(projectId, bucketHash, hash, t,
				(merged, element) -> ioService.elementPath(merged.localPath(), merged.local(), element));
	}

	/** Cube face of a cubic panorama, a file of the element's tiles folder. */
	@RequestMapping(value = "{projectId}/{bucketHash:.+}/{hash:.+}/{face:.+}")
	public ResponseEntity<?> tile(@PathVariable String projectId,
			@PathVariable String bucketHash,
			@PathVariable String hash,
			@PathVariable String face,
			@RequestParam Optional<String> t) throws IOException {
		// Names ending a request as configure or equirectangular match the more specific routes
		// and never reach this handler as faces.
		if (!isSingleNameSegment(face)) {
			return ResponseEntity.notFound().build();
		}
		return serve(projectId, bucketHash, hash, t, (merged, element) -> tilesPath(merged, element).resolve(face));
	}

	private Path tilesPath(ProjectMerged merged, BucketElement element) {
		// The plugin service decides the folder from the project's local path, its local flag and
		// the element.
		return ioService.pluginService().tilesPath(merged.localPath(), merged.local(), element);
	}

	/** The user comes from the image token: no token or a foreign one gives 401. */
	private ResponseEntity<?> serve(String projectId, String bucketHash, String hash, Optional<String> t,
			BiFunction<ProjectMerged, BucketElement, Path> pathResolver) throws IOException {
		// 401 is returned before any lookup, because the token is the only authorisation these
		// routes have.
		if (!t.isPresent()) {
			logger.debug("Image token is missing");
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
		}
		// The account id signed into the token serves as the partition key for the project lookup.
		Optional<String> partitionKeyOpt = imageTokenService.getUserid(t.get());
		if (!partitionKeyOpt.isPresent()) {
			logger.debug("Invalid image token {}", t.get());
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
		}

		ProjectMerged merged = projectService.projectMergedFromCache(partitionKeyOpt.get(), projectId);
		// The element is read with selectBucketElementMicro using the merged project's partition
		// key, unlike configure, which passes the merged project.
		BucketElement element = elementService.selectBucketElementMicro(merged.getPartitionKey(),
				BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash));
		if (element == null) {
			// A missing element throws, as in configure, instead of giving the 404 used for a
			// missing file.
			throw new BucketElementNotFoundException(merged, bucketHash, hash);
		}

		Path path = pathResolver.apply(merged, element);
		String notFoundMessage = "Panorama image not found " + element.getId() + ", " + path;
		// Checked before opening, so a missing file or a folder gives 404 without a read permit
		// being taken.
		if (!Files.isRegularFile(path)) {
			logger.warn(notFoundMessage);
			return ResponseEntity.notFound().build();
		}
		ReadPermitResource resource;
		try {
			// A file removed between the check and this call still gives 404; a file marked as
			// being updated in the registry gives FileResponses.fileUpdating().
			resource = ReadPermitResource.open(ioService.fileUpdateRegistry(), path);
		} catch (NoSuchFileException e) {
			logger.warn(notFoundMessage);
			return ResponseEntity.notFound().build();
		} catch (FileUpdateRegistry.FileUpdatingException e) {
			logger.debug(e.getMessage());
			return FileResponses.fileUpdating();
		}
		// Not closed here, because the body is still to be streamed from it; closing is deferred
		// to the end of the request.
		FileResponses.closeAtRequestEnd(resource);

		// The content length is taken from the opened resource rather than from the path, and the
		// file name is sent UTF-8 encoded for inline display.
		return ResponseEntity.ok()
				.contentType(ActivationMediaTypeFactory.getMediaType(path))
				.header(HttpHeaders.CONTENT_DISPOSITION, "inline;" + UrlUtils.contentFileNameUTF8(path.getFileName().toString()))
				.cacheControl(cacheControlHandler.getCacheControl())
				.contentLength(resource.contentLength())
				.body(resource);
	}

	/** Rejects null, empty, "." and "..", and any name containing '/', '\\', NUL or ':'. */
	private static boolean isSingleNameSegment(final String name) {
		// Example: "0" and "1_2.jpg" pass, while "../a" and "C:x" fail; the colon is refused so
		// that a name cannot be read as drive-qualified on Windows.
		if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0 && name.indexOf(':') < 0;
	}

}
