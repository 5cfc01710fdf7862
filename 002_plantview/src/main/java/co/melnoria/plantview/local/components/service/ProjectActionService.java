/*
 * Turns a selected project node or bucket element into a ProjectClientAction that tells the client
 * what to do: nothing (NOP), open a URL (player, panorama, zoomify image or served file), or show
 * a notification. The public entry points load the node or element through ProjectElementService
 * and delegate to decodeAction. decodeAction picks a branch from the mime type, the server mode
 * and forceActionOpen. In private server mode many branches start a program on the host as a side
 * effect, so the action returned stays NOP unless a viewer is missing. The resolve* helpers fill
 * the shared action object, and addParentIfAvailable appends node query parameters after the URL
 * is set.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.browser.windows.InternetExplorer;
import co.melnoria.plantview.local.components.browser.windows.WindowsExplorer;
import co.melnoria.plantview.local.components.io.autodesk.RecapWindowRegistry;
import co.melnoria.plantview.local.components.io.jetstream.JetStreamViewer;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.mimetype.detector.ScalypsoAssetDetector;
import co.melnoria.plantview.local.components.io.scalypso.ScalypsoExecHandler;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.truview.TruviewMarkupService;
import co.melnoria.plantview.local.components.io.truview.TruviewWindowsRegistry;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.Scan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Service
@Transactional(readOnly = true)
public class ProjectActionService {

	protected static final Logger logger = LoggerFactory.getLogger(ProjectActionService.class);

	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private JetStreamViewer jetStreamViewer;

	@Autowired
	private IOService ioService;

	@Autowired
	private LocalMessages messages;

	@Autowired
	private TruviewMarkupService markupService;

	@Autowired
	private ScalypsoExecHandler scalypsoExecHandler;

	@Autowired
	private SettingsService settingsService;

	/**
	 * NOP is the default, and the client does nothing. OPEN means the client loads the action URL.
	 * NOTIFY means the client shows title and body.
	 */
	public static enum ActionType {
		NOP, OPEN, NOTIFY
	}

	/**
	 * Says which kind of URL an OPEN action holds: IMAGE for /zoomify, PANO for /panorama, SERVE
	 * for /b/e/s and PLAY for /player. NONE is the default.
	 */
	public static enum OpenType {
		IMAGE, PANO, SERVE, PLAY, NONE
	}

	/**
	 * Mutable result object, starting as NOP/NONE with null strings. The service fills it step by
	 * step, so later setters overwrite earlier ones.
	 */
	public static class ProjectClientAction {

		private ActionType type = ActionType.NOP;
		private OpenType openType = OpenType.NONE;
		private String title;
		private String body;
		private String action;
		private String features;
		private boolean newWindow;
		private boolean forceNewWindow;

		public ActionType getType() {
			return type;
		}

		public void setType(ActionType type) {
			this.type = type;
		}

		public OpenType getOpenType() {
			return openType;
		}

		public void setOpenType(OpenType openType) {
			this.openType = openType;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public String getFeatures() {
			return features;
		}

		public void setFeatures(String features) {
			this.features = features;
		}

		public boolean isNewWindow() {
			return newWindow;
		}

		public void setNewWindow(boolean newWindow) {
			this.newWindow = newWindow;
		}

		public boolean isForceNewWindow() {
			return forceNewWindow;
		}

		/**
		 * Forcing a new window also sets newWindow. Clearing the force leaves newWindow as it was.
		 */
		public void setForceNewWindow(boolean forceNewWindow) {
			this.forceNewWindow = forceNewWindow;
			if (forceNewWindow) {
				this.newWindow = true;
			}
		}

		public void addActionParameter(String key, boolean value) {
			addActionParameter(key, String.valueOf(value));
		}

		/**
		 * Appends key=value to the action URL verbatim, using '?' for the first parameter and '&'
		 * after that. For example, "/panorama/p/b/h" plus nodeId=n gives
		 * "/panorama/p/b/h?nodeId=n", and measure=true then gives "...?nodeId=n&measure=true".
		 * Nothing happens while action is null.
		 */
		public void addActionParameter(String key, String value) {
			if (action != null) {
				action += action.indexOf('?') < 0 ? '?' : '&';
				action += key + "=" + value;
			}
		}

		/**
		 * Every call mutates the single instance, and build returns that same object rather than a
		 * copy. Fields are written directly, so forceNewWindow cannot be set here.
		 */
		public static class ClientActionBuilder {

			private ProjectClientAction clientAction = new ProjectClientAction();

			public ClientActionBuilder type(ActionType type) {
				clientAction.type = type;
				return this;
			}

			public ClientActionBuilder openType(OpenType openType) {
				clientAction.openType = openType;
				return this;
			}

			public ClientActionBuilder action(String action) {
				clientAction.action = action;
				return this;
			}

			public ClientActionBuilder url(String url) {
				return action(url);
			}

			public ClientActionBuilder newWindow(boolean newWindow) {
				clientAction.newWindow = newWindow;
				return this;
			}

			public ClientActionBuilder features(String features) {
				clientAction.features = features;
				return this;
			}

			/**
			 * Works only after action or url has been set, because addActionParameter ignores a
			 * null action.
			 */
			public ClientActionBuilder queryParam(String key, String value) {
				clientAction.addActionParameter(key, value);
				return this;
			}

			public ClientActionBuilder nop() {
				return type(ActionType.NOP);
			}

			public ClientActionBuilder open(String url) {
				return url(url).type(ActionType.OPEN);
			}

			public ClientActionBuilder notify(String title, String body) {
				clientAction.title = title;
				clientAction.body = body;
				return type(ActionType.NOTIFY);
			}

			public ProjectClientAction build() {
				return clientAction;
			}

		}

		public static ClientActionBuilder builder() {
			return new ClientActionBuilder();
		}

		@Override
		public String toString() {
			return "ProjectClientAction [" + (type != null ? "type=" + type + ", " : "")
					+ (openType != null ? "openType=" + openType + ", " : "")
					+ (title != null ? "title=" + title + ", " : "") + (body != null ? "body=" + body + ", " : "")
					+ (action != null ? "action=" + action + ", " : "")
					+ (features != null ? "features=" + features + ", " : "") + "newWindow=" + newWindow
					+ ", forceNewWindow=" + forceNewWindow + "]";
		}

	}

	/**
	 * Loads the node by uuid and decodes it. With a node, the title is the node name and
	 * nodeId/parentId can be added.
	 */
	public ProjectClientAction execute(ProjectMerged projectMerged, BaseProjectElement.ProjectElementId pedi,
			boolean forceActionOpen) {
		ProjectElementNode node = elementService.selectProjectElementNode(projectMerged, pedi.getUuid());
		return decodeAction(projectMerged, node, null, forceActionOpen);
	}

	/**
	 * Decodes a lightly loaded bucket element with no node. The title is then the element name
	 * plus its type name, and no node parameters are added.
	 */
	public ProjectClientAction execute(ProjectMerged projectMerged, BaseBucketElement.BucketElementId bei,
			boolean forceActionOpen) {
		BucketElement be = elementService.selectBucketElementLight(projectMerged.getPartitionKey(), bei);
		return decodeAction(projectMerged, null, be, forceActionOpen);
	}

	/**
	 * Finds the nodes that reference the element. With exactly one node and navigate set, a node
	 * that has children or sits directly under the project root gets a player action whatever its
	 * type. Zero or several nodes give no single node, so the element is decoded without one.
	 */
	public ProjectClientAction executeFromTree(ProjectMerged projectMerged, BaseBucketElement.BucketElementId bei,
			boolean navigate, boolean forceActionOpen) {
		List<ProjectElementNode> nodes = elementService.listProjectElementNodeByBucketElementId(projectMerged, bei);
		if (nodes.size() == 1) {
			ProjectElementNode node = nodes.get(0);
			if (navigate) {
				ProjectElementNode root = elementService.selectRootProjectElementNode(projectMerged.getPartitionKey(),
						projectMerged.getId());
				if (node.getChildren() || node.getParentUuid().equals(root.getId().getUuid())) {
					// Handle children and sibling navigation...
					return resolveNagivateAction(projectMerged, node.getBucketElement(), node);
				}
			}
			return decodeAction(projectMerged, node, null, forceActionOpen);
		} else {
			// When several nodes match, the first node's element is used. When none match, the
			// element is loaded directly.
			BucketElement be = nodes.size() > 0 ? nodes.get(0).getBucketElement()
					: elementService.selectBucketElementLight(projectMerged.getPartitionKey(), bei);
			return decodeAction(projectMerged, null, be, forceActionOpen);
		}
	}

	public ProjectClientAction openRelativeToElement(ProjectMerged projectMerged,
			BaseProjectElement.ProjectElementId pedi, String relative) {
		ProjectElementNode node = elementService.selectProjectElementNode(projectMerged, pedi.getUuid());
		return openRelativeToElement(projectMerged, node.getBucketElement().getId(), relative);
	}

	public ProjectClientAction openRelativeToElement(ProjectMerged projectMerged,
			BaseBucketElement.BucketElementId bei, String relative) {
		BucketElement element = elementService.selectBucketElementLight(projectMerged.getPartitionKey(), bei);
		return openRelativeToElement(projectMerged, element, relative);
	}

	/**
	 * Acts only in private server mode with a non-null element. Otherwise it returns a NOP action.
	 */
	public ProjectClientAction openRelativeToElement(ProjectMerged projectMerged, BucketElement element,
			String relative) {
		ProjectClientAction clientAction = new ProjectClientAction();
		if (element != null && ServerModeContextHolder.getServerMode().isPrivate()) {
			Path elementPath = ioService.elementPath(projectMerged.localPath(), projectMerged.local(), element);
			Path relativePath = null;
			Path targetPath = null;
			try {
				// An absolute relative value is used as is. Any other value is resolved against
				// the element path and normalized, so "../x.pdf" points at x.pdf in the parent of
				// the element path.
				relativePath = Paths.get(relative);
				targetPath = relativePath.isAbsolute() ? relativePath
						: elementPath.resolve(relative).normalize().toAbsolutePath();
			} catch (InvalidPathException e) {
				// malformed path: handled below by opening the raw value
			}
			// An existing target opens in Explorer and the action stays NOP. A parsed but missing
			// target gives a NOTIFY with its absolute path. An unparsable value falls through to
			// Explorer with the raw string.
			if (targetPath != null && Files.exists(targetPath)) {
				WindowsExplorer.open(targetPath.toString());
			} else {
				// Keep last fallback if paths are malformed all we can do is trying
				if (targetPath != null) {
					resolveNotifyAction(clientAction, "File not found", targetPath.toAbsolutePath().toString());
				} else {
					WindowsExplorer.open(relative);
				}
			}
		}
		return clientAction;
	}

	/**
	 * When a node is given, its bucket element replaces the bucketElement argument. If both are
	 * null, the result is NOP.
	 */
	protected ProjectClientAction decodeAction(ProjectMerged projectMerged, ProjectElementNode node,
			BucketElement bucketElement, boolean forceActionOpen) {

		final ServerMode serverMode = ServerModeContextHolder.getServerMode();
		final ProjectClientAction clientAction = new ProjectClientAction();

		if (node == null && bucketElement == null) {
			return clientAction;
		}
		if (node != null) {
			bucketElement = node.getBucketElement();
		}

		// Elements in BLACK, FOLDER or PLACEHOLDER buckets return NOP before any title is set.
		if (Bucket.Type.BLACK.equals(bucketElement.getBucket().getType())
				|| Bucket.Type.FOLDER.equals(bucketElement.getBucket().getType())
				|| Bucket.Type.PLACEHOLDER.equals(bucketElement.getBucket().getType())) {
			return clientAction;
		}

		final Project project = projectMerged.local();
		final Path projectPath = projectMerged.localPath();
		clientAction
				.setTitle(node != null ? node.getName()
						: bucketElement.getName() + " "
								+ MimeTypes.of(bucketElement.getMimeType()).typeName());

		String target = null;
		// MAP, SCALYPSO, PVZ and VPZ elements get no target path, and their branches never read
		// target: they build URLs, or in the Scalypso case they use plantviewPath.
		if (MimeTypes.MAP.not(bucketElement) && MimeTypes.SCALYPSO.not(bucketElement)
				&& MimeTypes.PVZ.not(bucketElement) && MimeTypes.VPZ.not(bucketElement)) {
			target = ioService.elementTargetPath(projectPath, project, bucketElement).toString();
		}

		// A forced open skips the mime-type switch and returns here. PVZ/VPZ always become a
		// measurement panorama. Other types start a local viewer in private mode, or are served in
		// a new window otherwise.
		if (forceActionOpen) {
			if (MimeTypes.PVZ.is(bucketElement) || MimeTypes.VPZ.is(bucketElement)) {
				resolvePVZMeasurementAction(projectMerged, clientAction, bucketElement, node);
			} else {
				if (serverMode.isPrivate()) {
					if (MimeTypes.TRUVIEW.is(bucketElement.getMimeType())) {
						// The markup XML is written or deleted before Internet Explorer opens, so
						// the file on disk matches the element's current markup when the viewer
						// starts.
						if (TruviewWindowsRegistry.existsViewer()) {
							TruviewWindowsRegistry.verifyAndSet();
							writeMarkupXml(bucketElement);
							InternetExplorer.open(target);
						} else {
							resolveNotifyAction(clientAction,
									/* title */ messages.getMessage("txt.truview_viewer.missing_title"),
									/* body */ messages.getMessage("txt.truview_viewer.missing_body"));
						}
					} else if (MimeTypes.SCALYPSO.is(bucketElement.getMimeType())) {
						ScalypsoAssetDetector.ScalypsoTarget scalypso = ScalypsoAssetDetector.decodeTarget(bucketElement);
						// A null decode result only logs a warning, so the action stays NOP with
						// the title already set.
						if (scalypso != null) {
							String syoprjPath = ioService
									.plantviewPath(projectPath, project, bucketElement.getBucket(), scalypso.getSyoprj())
									.toAbsolutePath()
									.toString();
							// The modeler flag comes from the account settings. A false result
							// means the viewer could not be started, and the user is notified.
							boolean launched = scalypsoExecHandler.runViewer(syoprjPath, scalypso.getSyo(),
									settingsService.isScalypsoUseModeler(projectMerged.getAccountId()));
							if (!launched) {
								resolveNotifyAction(clientAction,
										/* title */ messages.getMessage("txt.scalypso_viewer.missing_title"),
										/* body */ messages.getMessage("txt.scalypso_viewer.missing_body"));
							}
						} else {
							logger.warn("Scalypso target in in old fashioned way and cannot be launched: "
									+ bucketElement.getName());
						}
					} else if (MimeTypes.RECAP.is(bucketElement.getMimeType())) {
						if (RecapWindowRegistry.existsRecap()) {
							WindowsExplorer.open(target);
						} else {
							resolveNotifyAction(clientAction,
									/* title */ messages.getMessage("txt.autodesk_recap.missing_title"),
									/* body */ messages.getMessage("txt.autodesk_recap.missing_body"));
						}
					} else if (MimeTypes.MAP.is(bucketElement)) {
						resolveZoomifyAction(projectMerged, clientAction, bucketElement, node);
					} else {
						WindowsExplorer.open(target);
					}
				} else {
					// Outside private mode nothing can run on the host, so the file is served by
					// URL in a new window.
					clientAction.setNewWindow(true);
					resolveServeAction(projectMerged.getPartitionKey(), clientAction, bucketElement, node);
				}
			}
			return clientAction;
		}

		if (bucketElement != null) {

			// Without forceActionOpen the mime type decides. Types with no case below return NOP
			// carrying only the title.
			switch (MimeTypes.of(bucketElement.getMimeType())) {

			case TRUVIEW:
				resolvePanoramaAction(projectMerged, clientAction, bucketElement, node);
				break;

			case EPANO:
			case CPANO:
			case SCALYPSO:
			case PVZ:
			case VPZ:
				resolvePanoramaAction(projectMerged, clientAction, bucketElement, node);
				break;

			case RECAP:
				// RECAP with a cubic size opens as a panorama in every mode. Without one, private
				// mode launches ReCap or notifies that it is missing, and other modes return NOP.
				if (Objects.nonNull(bucketElement.getCubic().getSize())) {
					resolvePanoramaAction(projectMerged, clientAction, bucketElement, node);
				} else if (RecapWindowRegistry.existsRecap() && serverMode.isPrivate()) {
					WindowsExplorer.open(target);
				} else if (serverMode.isPrivate()) {
					resolveNotifyAction(clientAction,
							/* title */ messages.getMessage("txt.autodesk_recap.missing_title"),
							/* body */ messages.getMessage("txt.autodesk_recap.missing_body"));
				}
				break;

			case JETSTREAM:
				// JetStream elements are explored only in private mode. Other modes return NOP.
				if (serverMode.isPrivate()) {
					jetStreamViewer.explore(target);
				}
				break;

			case CAD:
			case MICROSTATION:
			case REVIT:
			case NAVISWORKS:

			case MPEG:
			case MOV:
			case WMV:
			case MP4:
			case AVI:
			case X_3GP:

			case ZIP:
			case RAR:
			case X_7Z:

				// CAD, video and archive files open only in private mode. Other modes return NOP.
				if (serverMode.isPrivate()) {
					WindowsExplorer.open(target);
				}
				break;

			// Text document formats...

			case DOC:
			case DOCX:
			case XLS:
			case XLSX:
			case PPT:
			case PPTX:
			case TXT:
			case RTF:
			case ODT:
			case ODS:
			case ODP:
				// Online mode serves the document. Every other mode opens the target with
				// Explorer.
				if (serverMode.isOnlineMode()) {
					resolveServeAction(projectMerged.getPartitionKey(), clientAction, bucketElement, node);
				} else {
					WindowsExplorer.open(target);
				}
				break;

			case PDF:
				// A PDF node that has children or sits directly under the root becomes a player
				// action and returns at once. Otherwise the PDF opens locally in private mode, or
				// is served in a new window in other modes.
				if (node != null) {
					ProjectElementNode root = elementService.selectRootProjectElementNode(projectMerged.getPartitionKey(),
							projectMerged.getId());
					if (node.getChildren() || node.getParentUuid().equals(root.getId().getUuid())) {
						// Handle children and sibling navigation...
						resolveNagivateAction(projectMerged, clientAction, bucketElement, node);
						return clientAction;
					}
				}
				if (serverMode.isPrivate()) {
					WindowsExplorer.open(target);
				} else {
					clientAction.setNewWindow(true);
					resolveServeAction(projectMerged.getPartitionKey(), clientAction, bucketElement, node);
				}
				break;
			case MAP:
			// Maps and JPEG/PNG images open in the zoomify viewer in every mode.
			case JPEG:
			case PNG:
				resolveZoomifyAction(projectMerged, clientAction, bucketElement, node);
				break;
			default:
				break;
			}

		}

		return clientAction;
	}

	/**
	 * Overwrites type, title and body. openType and action keep whatever was set before.
	 */
	protected void resolveNotifyAction(final ProjectClientAction clientAction, String title, String body) {
		clientAction.setType(ActionType.NOTIFY);
		clientAction.setTitle(title);
		clientAction.setBody(body);
	}

	/**
	 * Starts from a fresh NOP action, so the result carries no title.
	 */
	protected ProjectClientAction resolveNagivateAction(ProjectMerged projectMerged, BucketElement bucketElement,
			ProjectElementNode node) {
		ProjectClientAction clientAction = ProjectClientAction.builder().build();
		resolveNagivateAction(projectMerged, clientAction, bucketElement, node);
		return clientAction;
	}

	/**
	 * Builds an encoded "/player/{projectId}?nodeId={nodeUuid}" URL. node must be non-null because
	 * its id is read.
	 */
	protected void resolveNagivateAction(ProjectMerged projectMerged, final ProjectClientAction clientAction,
			BucketElement bucketElement, ProjectElementNode node) {
		clientAction.setType(ActionType.OPEN);
		clientAction.setOpenType(OpenType.PLAY);
		String navigateAction = ServletUriComponentsBuilder
				.fromPath("/player")
				.pathSegment(bucketElement.getId().getProjectId())
				.queryParam("nodeId", node.getId().getUuid())
				.build()
				.encode()
				.toString();
		clientAction.setAction(navigateAction);
	}

	/**
	 * Builds the panorama URL and its node parameters first, then appends measure=true&bare=true,
	 * giving for example "/panorama/p/b/h?nodeId=n&measure=true&bare=true". The title is replaced
	 * by a slash-joined string from the bucket hash and checksum ending in "_measure".
	 */
	protected void resolvePVZMeasurementAction(ProjectMerged projectMerged, final ProjectClientAction clientAction,
			BucketElement bucketElement, ProjectElementNode node) {
		resolvePanoramaAction(projectMerged, clientAction, bucketElement, node);
		clientAction.setNewWindow(true);
		clientAction.setTitle(
				bucketElement.getId().getBucketHash().concat("/").concat(bucketElement.getId().getBucketHash())
						.concat("/").concat(bucketElement.getChecksum()).concat("_measure"));
		clientAction.addActionParameter("measure", true);
		clientAction.addActionParameter("bare", true);
	}

	/**
	 * Builds an encoded "/zoomify/{projectId}/{bucketHash}/{hash}" URL, then adds node parameters
	 * when a node exists.
	 */
	protected void resolveZoomifyAction(ProjectMerged projectMerged, final ProjectClientAction clientAction,
			BucketElement bucketElement, ProjectElementNode node) {
		clientAction.setType(ActionType.OPEN);
		clientAction.setOpenType(OpenType.IMAGE);
		String zoomifyAction = ServletUriComponentsBuilder.fromPath("/zoomify")
				.pathSegment(bucketElement.getId().getProjectId(),
						bucketElement.getId().getBucketHash(),
						bucketElement.getId().getHash())
				.build()
				.encode()
				.toString();
		clientAction.setAction(zoomifyAction);
		addParentIfAvailable(projectMerged, node, clientAction);
	}

	/**
	 * Uses the same three path segments as zoomify, under "/panorama", then adds node parameters
	 * when a node exists.
	 */
	protected void resolvePanoramaAction(ProjectMerged projectMerged, final ProjectClientAction clientAction,
			BucketElement bucketElement, ProjectElementNode node) {
		clientAction.setType(ActionType.OPEN);
		clientAction.setOpenType(OpenType.PANO);
		String panoramaAction = ServletUriComponentsBuilder.fromPath("/panorama")
				.pathSegment(bucketElement.getId().getProjectId(),
						bucketElement.getId().getBucketHash(),
						bucketElement.getId().getHash())
				.build()
				.encode()
				.toString();
		clientAction.setAction(panoramaAction);
		addParentIfAvailable(projectMerged, node, clientAction);
	}

	protected void resolveServeAction(String partitionKey, final ProjectClientAction clientAction,
			BucketElement bucketElement, ProjectElementNode node) {
		clientAction.setType(ActionType.OPEN);
		clientAction.setOpenType(OpenType.SERVE);
		// Builds the "/b/e/s/{projectId}/{bucketHash}/{hash}" URL with no node parameters.
		String serveAction = ServletUriComponentsBuilder.fromPath("/b/e/s")
				.pathSegment(bucketElement.getId().getProjectId(),
						bucketElement.getId().getBucketHash(),
						bucketElement.getId().getHash())
				.build()
				.encode()
				.toString();
		clientAction.setAction(serveAction);
	}

	/**
	 * Markup present saves "<uuid>.xml". No markup deletes any file for the uuid. I/O errors are
	 * only logged, so the caller still opens the viewer.
	 */
	protected void writeMarkupXml(BucketElement be) {
		Scan truview = be.getTruview();
		if (truview.hasMarkup()) {
			try {
				markupService.saveMarkupXml(truview.getUuid(), truview.getMarkupXml());
			} catch (IOException e) {
				logger.warn("Unable to write markup " + truview.getUuid() + ".xml: "
						+ ThrowableUtils.resolveCauseMessage(e));
			}
		} else {
			if (Objects.nonNull(truview.getUuid())) {
				try {
					markupService.deleteMarkupXml(truview.getUuid());
				} catch (IOException e) {
					logger.warn("Unable to delete markup " + truview.getUuid() + ".xml: "
							+ ThrowableUtils.resolveCauseMessage(e));
				}
			}
		}
	}

	/**
	 * Must run after the action URL is set, or the parameters are dropped. nodeId is always added
	 * for a node. parentId is added only when the parent's bucket type is MIME, FOLDER or MAP, so
	 * a node n under folder f gives "?nodeId=n&parentId=f".
	 */
	protected void addParentIfAvailable(ProjectMerged projectMerged, ProjectElementNode pen,
			ProjectClientAction clientAction) {
		if (pen != null) {
			clientAction.addActionParameter("nodeId", pen.getId().getUuid());
			ProjectElementNode parent = elementService.selectProjectElementParentNode(projectMerged,
					pen.getId().getUuid());
			if (parent.getBucketElement().getBucket().getType().equals(Bucket.Type.MIME)
					|| parent.getBucketElement().getBucket().getType().equals(Bucket.Type.FOLDER)
					|| parent.getBucketElement().getBucket().getType().equals(Bucket.Type.MAP)) {
				clientAction.addActionParameter("parentId", parent.getId().getUuid());
			}
		}
	}

	/**
	 * Acts only in private mode. An existing path opens in Explorer and the action stays NOP. A
	 * missing path gives a localized NOTIFY that includes the absolute path.
	 */
	public ProjectClientAction openPath(String partitionKey, Path path) {
		ProjectClientAction clientAction = ProjectClientAction.builder().build();
		if (ServerModeContextHolder.getServerMode().isPrivate()) {
			if (Files.exists(path)) {
				WindowsExplorer.open(path);
			} else {
				resolveNotifyAction(clientAction,
						messages.getMessage("txt.file.not_found.title"),
						messages.getMessage("txt.file.not_found.body", path.toAbsolutePath()));
			}
		}
		return clientAction;
	}

}
