/*
 * Turns project element nodes and bucket elements into Pannellum viewer configurations. The tour,
 * standalone and per-node entry points all go through the protected resolveConfiguration for
 * elements. For a pano that method picks a multires tile config. For a scan it picks a multires
 * config from a linked pano, a multires config from the element's own tiles, or a six-face cube
 * map. It then stamps dimensions, checksum and an image token for the current account. The
 * per-node path adds the scene id, the node and the north offset and yaw; for a linked scan these
 * come from the linked element. URLs are built from the current servlet request context, so calls
 * need an active request.
 */
package co.melnoria.plantview.local.components.pannellum.service;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.cpano.CPanoCubicFaceMap;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.pannellum.BaseConfig;
import co.melnoria.plantview.local.components.pannellum.CubeMapConfig;
import co.melnoria.plantview.local.components.pannellum.DefaultTourConfig;
import co.melnoria.plantview.local.components.pannellum.EquirectangularConfig;
import co.melnoria.plantview.local.components.pannellum.MultiResConfig;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectVtSettingsService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.ImageTokenService;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.Symlink;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Service
public class PannellumService {

	protected static final Logger logger = LoggerFactory.getLogger(PannellumService.class);

	@Autowired
	private IOService ioService;

	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private LocalMessages messages;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private ImageTokenService imageTokenService;

	@Autowired
	private ProjectVtSettingsService vtSettingsService;

	/**
	 * Returns null when the node yields no scene config. Otherwise it returns a map whose
	 * crossingKey joins parent uuid, account id and project id with "@" (for example "p1@a7@x9"),
	 * plus a default block starting at this node and a single-entry scenes map. The empty linked
	 * map means a symlinked scan always falls back to selectBucketElementLight.
	 */
	public Object resolveTourConfiguration(ProjectMerged projectMerged, ProjectElementNode node, String parentUuid) {

		Map<String, Object> configuration = null;

		DefaultTourConfig defaultConfig = new DefaultTourConfig();
		defaultConfig.setFirstScene(node.getId().getUuid());
		defaultConfig.setFullscreenTitle(getFullscreenTitle());

		BaseConfig sceneConfig = resolveConfiguration(projectMerged, node, Collections.emptyMap());
		if (Objects.nonNull(sceneConfig)) {
			configuration = new HashMap<>();
			configuration.put("crossingKey", parentUuid.concat("@").concat(projectMerged.getAccountId()).concat("@")
					.concat(node.getId().getProjectId()));
			configuration.put("default", defaultConfig);

			Map<String, BaseConfig> scenes = new HashMap<>();
			scenes.put(node.getId().getUuid(), sceneConfig);
			configuration.put("scenes", scenes);
		}

		return configuration;
	}

	/**
	 * Passes standalone=true, so configForScan never follows a symlink. North offset and yaw come
	 * from the truview north direction for scans, else from the GPS direction in EXIF when
	 * present, else stay unset.
	 */
	public BaseConfig resolveStandaloneConfiguration(ProjectMerged projectMerged, BucketElement element, boolean measure) {

		BaseConfig configuration = resolveConfiguration(projectMerged, element, Collections.emptyMap(), true, measure);
		if (Objects.isNull(configuration)) {
			return null;
		}
		configuration.setFullscreenTitle(getFullscreenTitle());

		if (MimeTypes.isScan(element.getMimeType())) {
			configuration.setNorthOffset(element.getTruview().getNorthDirection());
			configuration.setYaw(element.getTruview().getNorthDirection());
		} else if (element.getExif().hasGps() && element.getExif().getGps().hasDirection()) {
			configuration.setNorthOffset(element.getExif().getGps().getDirection());
			configuration.setYaw(element.getExif().getGps().getDirection());
		}

		return configuration;
	}


	/**
	 * Node-based variant: the scene id is the node uuid, and node-specific north and link data are
	 * applied only when a config was resolved.
	 */
	public BaseConfig resolveConfiguration(ProjectMerged projectMerged, ProjectElementNode node, Map<BucketElementId, BucketElement> linkedMap) {
		BucketElement element = node.getBucketElement();
		BaseConfig sceneConfig = resolveConfiguration(projectMerged, element, linkedMap, false, false);
		if (Objects.nonNull(sceneConfig)) {
			sceneConfig.setSceneId(node.getId().getUuid());
			sceneConfig.setNode(node);
			addAdditionalConfiguration(projectMerged, node, sceneConfig);
		}

		return sceneConfig;
	}

	/**
	 * For a scan, hasSymlink alone is not enough. configForScan may have fallen back to the
	 * element's own tiles when the scan-link setting is on or the link is missing or not a pano.
	 * Only a config flagged as symlinked takes its checksum, dimensions and north offset from the
	 * linked element.
	 */
	protected void addAdditionalConfiguration(ProjectMerged projectMerged, ProjectElementNode node, BaseConfig sceneConfig) {

		if (MimeTypes.isScan(node.getBucketElement())) {

			if (node.getBucketElement().getTruview().hasSymlink()
					&& PropertyUtil.parseBoolean(sceneConfig.getSymlink())) {

				BucketElement linkedElement = sceneConfig.getSymlinkElement();

				sceneConfig.setChecksum(linkedElement.getChecksum());
				addDimension(linkedElement, sceneConfig);

				setNorthOffsetFromExifOrManual(node, linkedElement, sceneConfig);
			} else {
				sceneConfig.setNorthOffset(node.getBucketElement().getTruview().getNorthDirection());
				sceneConfig.setYaw(node.getBucketElement().getTruview().getNorthDirection());
			}
		} else if (MimeTypes.isPano(node.getBucketElement())) {
			setNorthOffsetFromExifOrManual(node, node.getBucketElement(), sceneConfig);
		}
	}

	protected void addDimension(BucketElement element, BaseConfig sceneConfig) {
		sceneConfig.setImageWidth(element.getDimension().getWidth());
		sceneConfig.setImageHeight(element.getDimension().getHeight());
	}

	/**
	 * Mutates the node: a north offset still equal to its original value is overwritten with the
	 * GPS direction, while a changed one wins. Yaw and north offset always receive the same final
	 * value.
	 */
	protected void setNorthOffsetFromExifOrManual(ProjectElementNode node, BucketElement bucketElement,
			BaseConfig sceneConfig) {
		// if no manual set northoffset from exif
		if (node.matchesNorthOffsetDegreeOrig() && bucketElement.getExif().hasGps()
				&& bucketElement.getExif().getGps().hasDirection()) {
			node.setNorthOffsetDegree(bucketElement.getExif().getGps().getDirection());
		}

		sceneConfig.setNorthOffset(node.getNorthOffsetDegree());
		sceneConfig.setYaw(node.getNorthOffsetDegree());
	}

	protected String getFullscreenTitle() {
		return messages.getMessage("tlt.pannellum.fullscreen.title");
	}

	/**
	 * Only pano and scan mime types produce a config. Dimensions and checksum here come from the
	 * element itself, and addAdditionalConfiguration later replaces them for linked scans. Each
	 * config gets a fresh token built from the account in the security context.
	 */
	protected BaseConfig resolveConfiguration(ProjectMerged projectMerged, BucketElement element, Map<BucketElementId, BucketElement> linkedMap, boolean standalone, boolean measure) {

		BaseConfig configuration = null;

		if (MimeTypes.isPano(element.getMimeType())) {
			configuration = configForMultires(projectMerged, element);
		} else if (MimeTypes.isScan(element.getMimeType())) {
			configuration = configForScan(projectMerged, element, linkedMap, standalone, measure);
		}

		if (Objects.nonNull(configuration)) {
			addDimension(element, configuration);
			configuration.setChecksum(element.getChecksum());

			UserPrincipal account = UserPrincipal.resolveFromSecurityContext();
			configuration.setToken(imageTokenService.generateToken(account.getAccountId(), account.getTimestamp()));
		}

		return configuration;
	}

	/**
	 * Base path is context/ajax/panorama/projectId/bucketHash/hash; "/%l/%s/%y/%x" is Pannellum's
	 * multires tile pattern of level, face, row and column, and tiles are requested as jpg.
	 */
	protected BaseConfig configForMultires(ProjectMerged projectMerged, BucketElement element) {
		MultiResConfig config = new MultiResConfig();
		addCubeAndTileResolution(config, projectMerged, element);
		config.setExtension("jpg");
		config.setBasePath(ServletUriComponentsBuilder.fromCurrentContextPath()
				.pathSegment("ajax", "panorama", element.getId().getProjectId(), element.getId().getBucketHash(),
						element.getId().getHash())
				.build().toString());
		config.setPath("/%l/%s/%y/%x");

		return config;
	}

	/**
	 * Resolution comes from the element's cubic info first, then from ImageProperties.json in its
	 * tile folder. If neither exists, only an error is logged and both resolutions stay at their
	 * defaults. A missing cubeSize or tileSize key throws inside the try and is logged, while a
	 * non-numeric value becomes 0.
	 */
	protected void addCubeAndTileResolution(MultiResConfig config, ProjectMerged projectMerged, BucketElement element) {

		Path imageProperties = ioService.pluginService()
				.tilesPath(projectMerged.localPath(), projectMerged.local(), element)
				.resolve("ImageProperties.json");

		if (element.getCubic().hasMultiResInfo()) {
			config.setCubeResolution(element.getCubic().getSize());
			config.setTileResolution(element.getCubic().getTileSize());
		} else if (Files.exists(imageProperties)) {
			try {
				byte[] buffer = Files.readAllBytes(imageProperties);

				ObjectNode properties = objectMapper.readValue(buffer, com.fasterxml.jackson.databind.node.ObjectNode.class);
				config.setCubeResolution(properties.get("cubeSize").asInt(0));
				config.setTileResolution(properties.get("tileSize").asInt(0));
			} catch (Exception e) {
				logger.error("Error resolving cubic resolution for " + element.getId() + " on " + imageProperties + ": "
						+ ThrowableUtils.prettyPrintShort(e));
			}
		} else {
			logger.error("Missing cubic resolution for " + element.getId());
		}

	}

	/**
	 * Single-image config pointing at the element's panorama URL with an extra "equirectangular"
	 * segment.
	 */
	protected BaseConfig configForEquirectangular(BucketElement element) {
		EquirectangularConfig config = new EquirectangularConfig();
		config.setPanorama(ServletUriComponentsBuilder.fromCurrentContextPath().pathSegment("ajax", "panorama",
				element.getId().getProjectId(), element.getId().getBucketHash(), element.getId().getHash(),
				"equirectangular").build().toString());

		return config;
	}

	/**
	 * The link branch needs all four: not a measure request, a truview symlink, scan linking
	 * switched off in project settings, and not standalone. The linked element is used only if it
	 * is a pano. Otherwise PVZ, VPZ and SCALYPSO always get multires, TRUVIEW gets multires with
	 * tiles or cubic without, and RECAP only with tiles. Anything else returns null.
	 */
	protected BaseConfig configForScan(ProjectMerged projectMerged, BucketElement element, Map<BucketElementId, BucketElement> linkedMap, boolean standalone, boolean measure) {

		BaseConfig configuration = null;

		if (!measure && element.getTruview().hasSymlink()
				&& !vtSettingsService.selectSettings(projectMerged).isScanLink() && !standalone) {

			Symlink symlink = element.getTruview().getSymlink();
			
			BucketElementId symlinkId = BucketElementId.with(projectMerged.getId(), symlink.getBucketHash(),
			symlink.getHash());

			// The prebuilt map is checked first; a miss costs a separate selectBucketElementLight
			// lookup per call.
			BucketElement symlinkElement = linkedMap.get(symlinkId);

			if (symlinkElement == null) {
				symlinkElement = elementService.selectBucketElementLight(projectMerged.getPartitionKey(),
				BucketElementId.with(projectMerged.getId(), symlink.getBucketHash(),
				symlink.getHash()));
			}

			if (Objects.nonNull(symlinkElement) && MimeTypes.isPano(symlinkElement.getMimeType())) {
				configuration = configForMultires(projectMerged, symlinkElement);
				configuration.setSymlink(Boolean.TRUE);
				configuration.setSymlinkElement(symlinkElement);
			}
		}

		// no symlink
		if (configuration == null) {
			if (MimeTypes.PVZ.is(element)) {
				configuration = configForMultires(projectMerged, element);
			} else if (MimeTypes.VPZ.is(element)) {
				configuration = configForMultires(projectMerged, element);
			} else if (MimeTypes.SCALYPSO.is(element)) {
				configuration = configForMultires(projectMerged, element);
			} else if (MimeTypes.TRUVIEW.is(element)) {
				if (element.getTiles() != null) {
					configuration = configForMultires(projectMerged, element);
				} else {
					configuration = configForCubic(element);
				}
			} else if (MimeTypes.RECAP.is(element) && element.getTiles() != null) {
				configuration = configForMultires(projectMerged, element);
			}
		}

		return configuration;
	}

	/**
	 * Truview faces are sized from the truview cubic size and served from server/serve-element;
	 * any other element uses the tile-derived face map under ajax/panorama.
	 */
	protected BaseConfig configForCubic(BucketElement element) {

		CubeMapConfig cubeMapConfig = new CubeMapConfig();

		CPanoCubicFaceMap cpanoFaceMap = null;

		String serverPath = null;

		if (MimeTypes.TRUVIEW.is(element)) {
			cpanoFaceMap = CPanoCubicFaceMap.forTruview(element.getTruview().getCubicSize());
			serverPath = ServletUriComponentsBuilder.fromCurrentContextPath().pathSegment("server", "serve-element",
					element.getId().getProjectId(), element.getId().getBucketHash(), element.getId().getHash()).build()
					.toString();
		} else {
			cpanoFaceMap = CPanoCubicFaceMap.forCubicFromTiles();
			serverPath = ServletUriComponentsBuilder.fromCurrentContextPath().pathSegment("ajax", "panorama",
					element.getId().getProjectId(), element.getId().getBucketHash(), element.getId().getHash()).build()
					.toString();
		}

		addCPanoFaceMap(cubeMapConfig, serverPath, cpanoFaceMap, element.getId());

		return cubeMapConfig;
	}

	/**
	 * Adds one path for each of the six cube faces, all derived from the same server path by the
	 * face map.
	 */
	protected void addCPanoFaceMap(CubeMapConfig config, String serverPath, CPanoCubicFaceMap cpanoFaceMap,
			BucketElementId elementId) {
		config.addFront(cpanoFaceMap.getFrontFacePath(serverPath));
		config.addRight(cpanoFaceMap.getRightFacePath(serverPath));
		config.addBack(cpanoFaceMap.getBackFacePath(serverPath));
		config.addLeft(cpanoFaceMap.getLeftFacePath(serverPath));
		config.addUp(cpanoFaceMap.getUpFacePath(serverPath));
		config.addDown(cpanoFaceMap.getDownFacePath(serverPath));
	}

}
