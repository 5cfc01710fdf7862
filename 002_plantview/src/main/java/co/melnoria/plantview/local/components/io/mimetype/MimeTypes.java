/*
 * Each constant of this enum sets a mime type string, a group, an icon, a display name, a bit set
 * of capability flags and its extensions. A static block fills two lookup maps after all constants
 * exist; they resolve a mime type string or an extension back to a constant and fall back to
 * UNKNOWN. Instance predicates test flag bits. The static helpers resolve first and then ask the
 * constant, so null or unknown input always gets UNKNOWN's answers. The nested Groups enum orders
 * types for the tree and builds fresh MimeGroup objects.
 */
package co.melnoria.plantview.local.components.io.mimetype;

import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.MimeGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Every element type the application knows: its mime type string (types made of several files or of
 * no file at all use the "plantview/" prefix and are never streamed as such), extensions, icon, group
 * and the capabilities the views and jobs ask for.
 */
public enum MimeTypes {

	// no file: tree structure
	ROOT("plantview/root-element", Groups.ROOT, "fa fa-fw fa-sitemap", "Root", F.NOFILE | F.LAYER),
	/**
	 * Folders and maps have no file but still accept zoomify and hotspots, which ROOT lacks.
	 */
	FOLDER("plantview/folder", Groups.FOLDERS, "fa fa-fw fa-folder", "Folder", F.NOFILE | F.LAYER | F.ZOOMIFY | F.HOTSPOTS),
	/**
	 * Placeholders act as layers with hotspots but have no zoomify, thumbs or tiles.
	 */
	PLACEHOLDER("plantview/placeholder", Groups.PLACEHOLDERS, "fa fa-fw fa-square-o", "Placeholder", F.NOFILE | F.LAYER | F.HOTSPOTS),
	MAP("plantview/map", Groups.MAPS, "fa fa-fw fa-globe", "Map", F.NOFILE | F.LAYER | F.ZOOMIFY | F.HOTSPOTS),
	/**
	 * NOFILE only: counts as downloaded but offers no other capability.
	 */
	BLACK("plantview/black", Groups.OTHERS, "fa fa-fw fa-ban", "Excluded", F.NOFILE),
	// images and documents used as layers
	JPEG("image/jpeg", Groups.IMAGES, "fa fa-fw fa-file-image-o", "JPEG image", F.LAYER | F.RAW_LAYER | F.IMAGE | F.ZOOMIFY | F.HOTSPOTS | F.THUMBS | F.TILES | F.ONLINE | F.SERVING, "jpg", "jpeg", "jpe"),
	/**
	 * Image layers carry every layer capability; IMAGE is what separates them from PDF, which is a
	 * DOCUMENT.
	 */
	PNG("image/png", Groups.IMAGES, "fa fa-fw fa-file-image-o", "PNG image", F.LAYER | F.RAW_LAYER | F.IMAGE | F.ZOOMIFY | F.HOTSPOTS | F.THUMBS | F.TILES | F.ONLINE | F.SERVING, "png"),
	PDF("application/pdf", Groups.DOCUMENTS, "fa fa-fw fa-file-pdf-o", "PDF document", F.LAYER | F.RAW_LAYER | F.DOCUMENT | F.ZOOMIFY | F.HOTSPOTS | F.THUMBS | F.TILES | F.ONLINE | F.SERVING, "pdf"),
	// panoramas and scans
	EPANO("plantview/epano", Groups.PANORAMAS, "fa fa-fw fa-globe", "Equirectangular panorama", F.PANO | F.HOTSPOTS | F.THUMBS | F.TILES | F.ONLINE | F.SERVING),
	/**
	 * Panoramas list no extensions, so they can only be found through their mime type.
	 */
	CPANO("plantview/cpano", Groups.PANORAMAS, "fa fa-fw fa-cube", "Cubic panorama", F.PANO | F.HOTSPOTS | F.THUMBS | F.TILES | F.ONLINE | F.SERVING),
	/**
	 * Scan types list extensions, but the static block keeps plantview/ types out of the extension
	 * map, so "xml" does not resolve to TRUVIEW through ofExtension; the list serves hasExt and
	 * exts.
	 */
	TRUVIEW("plantview/truview", Groups.SCANS, "fa fa-fw fa-street-view", "TruView scan", F.SCAN | F.HOTSPOTS | F.THUMBS | F.TILES, "xml"),
	SCALYPSO("plantview/scalypso", Groups.SCANS, "fa fa-fw fa-street-view", "Scalypso scan", F.SCAN | F.HOTSPOTS | F.THUMBS | F.TILES, "syo"),
	/**
	 * TRUVIEW, SCALYPSO and RECAP lack ONLINE and SERVING, so their online status rests on the
	 * cache check in isOnlineType(BucketElement).
	 */
	RECAP("plantview/recap", Groups.SCANS, "fa fa-fw fa-street-view", "ReCap scan", F.SCAN | F.HOTSPOTS | F.THUMBS | F.TILES, "rcp"),
	/**
	 * PVZ and VPZ, unlike the other scans, are online types with served data.
	 */
	PVZ("plantview/pvz", Groups.SCANS, "fa fa-fw fa-street-view", "PVZ point cloud", F.SCAN | F.HOTSPOTS | F.THUMBS | F.TILES | F.ONLINE | F.SERVING, "pvz"),
	VPZ("plantview/vpz", Groups.SCANS, "fa fa-fw fa-street-view", "VPZ point cloud", F.SCAN | F.HOTSPOTS | F.THUMBS | F.TILES | F.ONLINE | F.SERVING, "vpz"),
	// models
	CAD("application/acad", Groups.MODELS, "fa fa-fw fa-object-group", "AutoCAD drawing", 0, "dwg", "dxf"),
	/**
	 * Models have flags 0: plain files with no capability, found by extension. isNavisworks gives
	 * NAVISWORKS its own check.
	 */
	NAVISWORKS("application/vnd.navisworks", Groups.MODELS, "fa fa-fw fa-object-group", "Navisworks model", 0, "nwd", "nwc", "nwf"),
	MICROSTATION("application/vnd.microstation", Groups.MODELS, "fa fa-fw fa-object-group", "MicroStation design", 0, "dgn"),
	REVIT("application/vnd.revit", Groups.MODELS, "fa fa-fw fa-object-group", "Revit model", 0, "rvt", "rfa"),
	JETSTREAM("application/vnd.jetstream", Groups.MODELS, "fa fa-fw fa-object-group", "JetStream model", 0, "jsm", "jsp"),
	RECAP_RCS("application/vnd.recap-rcs", Groups.MODELS, "fa fa-fw fa-cloud", "ReCap scan file", 0, "rcs"),
	E57("application/vnd.e57", Groups.MODELS, "fa fa-fw fa-cloud", "E57 point cloud", 0, "e57"),
	// office documents
	DOC("application/msword", Groups.DOCUMENTS, "fa fa-fw fa-file-word-o", "Word document", F.DOCUMENT | F.ONLINE | F.SERVING, "doc"),
	/**
	 * Office formats are DOCUMENT, ONLINE and SERVING but no layer, so PDF is the only document
	 * with layers, thumbs and tiles.
	 */
	DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", Groups.DOCUMENTS, "fa fa-fw fa-file-word-o", "Word document", F.DOCUMENT | F.ONLINE | F.SERVING, "docx"),
	XLS("application/vnd.ms-excel", Groups.DOCUMENTS, "fa fa-fw fa-file-excel-o", "Excel workbook", F.DOCUMENT | F.ONLINE | F.SERVING, "xls"),
	XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Groups.DOCUMENTS, "fa fa-fw fa-file-excel-o", "Excel workbook", F.DOCUMENT | F.ONLINE | F.SERVING, "xlsx"),
	PPT("application/vnd.ms-powerpoint", Groups.DOCUMENTS, "fa fa-fw fa-file-powerpoint-o", "PowerPoint presentation", F.DOCUMENT | F.ONLINE | F.SERVING, "ppt"),
	PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", Groups.DOCUMENTS, "fa fa-fw fa-file-powerpoint-o", "PowerPoint presentation", F.DOCUMENT | F.ONLINE | F.SERVING, "pptx"),
	ODT("application/vnd.oasis.opendocument.text", Groups.DOCUMENTS, "fa fa-fw fa-file-text-o", "OpenDocument text", F.DOCUMENT | F.ONLINE | F.SERVING, "odt"),
	ODS("application/vnd.oasis.opendocument.spreadsheet", Groups.DOCUMENTS, "fa fa-fw fa-file-excel-o", "OpenDocument spreadsheet", F.DOCUMENT | F.ONLINE | F.SERVING, "ods"),
	ODP("application/vnd.oasis.opendocument.presentation", Groups.DOCUMENTS, "fa fa-fw fa-file-powerpoint-o", "OpenDocument presentation", F.DOCUMENT | F.ONLINE | F.SERVING, "odp"),
	RTF("application/rtf", Groups.DOCUMENTS, "fa fa-fw fa-file-text-o", "Rich text document", F.DOCUMENT | F.ONLINE | F.SERVING, "rtf"),
	TXT("text/plain", Groups.DOCUMENTS, "fa fa-fw fa-file-text-o", "Text document", F.DOCUMENT | F.ONLINE | F.SERVING, "txt"),
	// videos
	WMV("video/x-ms-wmv", Groups.VIDEOS, "fa fa-fw fa-file-video-o", "WMV video", 0, "wmv"),
	/**
	 * Videos and archives have flags 0, so every predicate is false for them and only lookup, icon
	 * and group apply.
	 */
	MOV("video/quicktime", Groups.VIDEOS, "fa fa-fw fa-file-video-o", "QuickTime video", 0, "mov"),
	MP4("video/mp4", Groups.VIDEOS, "fa fa-fw fa-file-video-o", "MP4 video", 0, "mp4", "m4v"),
	MPEG("video/mpeg", Groups.VIDEOS, "fa fa-fw fa-file-video-o", "MPEG video", 0, "mpg", "mpeg"),
	AVI("video/x-msvideo", Groups.VIDEOS, "fa fa-fw fa-file-video-o", "AVI video", 0, "avi"),
	X_3GP("video/3gpp", Groups.VIDEOS, "fa fa-fw fa-file-video-o", "3GP video", 0, "3gp"),
	// archives
	ZIP("application/zip", Groups.ARCHIVES, "fa fa-fw fa-file-archive-o", "ZIP archive", 0, "zip"),
	/**
	 * Archive extensions are unique here, so putIfAbsent has no clash to resolve for them.
	 */
	RAR("application/vnd.rar", Groups.ARCHIVES, "fa fa-fw fa-file-archive-o", "RAR archive", 0, "rar"),
	X_7Z("application/x-7z-compressed", Groups.ARCHIVES, "fa fa-fw fa-file-archive-o", "7-Zip archive", 0, "7z"),
	// anything else
	UNKNOWN(null, Groups.OTHERS, "fa fa-fw fa-file-o", "Unknown", 0);

	/**
	 * Capability bits, each a distinct power of two, so a constant's flags can combine any of them
	 * with |. For example, PLACEHOLDER is 1|2|32 = 35.
	 */
	private interface F {
		int NOFILE = 1, LAYER = 1 << 1, RAW_LAYER = 1 << 2, IMAGE = 1 << 3, ZOOMIFY = 1 << 4,
				HOTSPOTS = 1 << 5, THUMBS = 1 << 6, TILES = 1 << 7, ONLINE = 1 << 8, SERVING = 1 << 9,
				PANO = 1 << 10, SCAN = 1 << 11, DOCUMENT = 1 << 12;
	}

	private final String mimeType;
	private final Groups group;
	private final String icon;
	private final String typeName;
	private final int flags;
	private final Set<String> exts;
	private final Descriptor descriptor;

	MimeTypes(String mimeType, Groups group, String icon, String typeName, int flags, String... exts) {
		this.mimeType = mimeType;
		this.group = group;
		this.icon = icon;
		this.typeName = typeName;
		this.flags = flags;
		// Duplicates collapse, and the set cannot be changed. hasExt lowercases its input but not
		// these entries, so extensions here must be written in lower case to match.
		this.exts = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(exts)));
		// The style is derived from the group key: JPEG gets "images-type".
		this.descriptor = new Descriptor(mimeType, typeName, icon, group.key() + "-type");
	}

	/**
	 * Enum constants are built before these maps exist, so the constructor cannot fill them. The
	 * static block below does it after all constants are made.
	 */
	private static final Map<String, MimeTypes> BY_TYPE = new HashMap<>();
	private static final Map<String, MimeTypes> BY_EXT = new HashMap<>();
	static {
		for (MimeTypes t : values()) {
			if (t.mimeType != null) {
				// UNKNOWN is skipped because its type is null.
				BY_TYPE.put(t.mimeType, t);
			}
			// plantview types are composites recognised by their detectors, not by the extension alone
			if (t.mimeType != null && !t.mimeType.startsWith("plantview/")) {
				// putIfAbsent makes the first constant in declaration order win when two share an
				// extension.
				t.exts.forEach(e -> BY_EXT.putIfAbsent(e, t));
			}
		}
	}

	/**
	 * Icon and style of a type for the views.
	 */
	public static final class Descriptor {
		private final String mimeType, name, icon, style;

		/**
		 * Package-private, so only the enum creates descriptors, one per constant.
		 */
		Descriptor(String mimeType, String name, String icon, String style) {
			this.mimeType = mimeType;
			this.name = name;
			this.icon = icon;
			this.style = style;
		}

		public String getMimeType() { return mimeType; }
		public String getName() { return name; }
		public String getIcon() { return icon; }
		public String getStyle() { return style; }
	}

	// ---------------------------------------------------------------- instance

	public String mimeType() { return mimeType; }
	/**
	 * False only for UNKNOWN, the one constant without a mime type.
	 */
	public boolean hasType() { return mimeType != null; }
	public Descriptor type() { return descriptor; }
	public String icon() { return icon; }
	public String typeName() { return typeName; }
	public Groups group() { return group; }
	public String typeGroupKey() { return group.key(); }
	public String typeGroupName() { return group.groupName(); }
	public int typeGroupPriority() { return group.priority(); }
	public Set<String> exts() { return exts; }

	public boolean hasExt(String ext) {
		// "JPG" is lowered to "jpg" and matches JPEG; null gives false.
		return ext != null && exts.contains(ext.toLowerCase(Locale.ROOT));
	}

	/**
	 * UNKNOWN never matches, not even null, because its own type is null.
	 */
	public boolean is(String mimeType) { return this.mimeType != null && this.mimeType.equals(mimeType); }
	public boolean is(BaseBucketElement element) { return element != null && is(element.getMimeType()); }
	/**
	 * True for a null element, since is(null) is false.
	 */
	public boolean not(BaseBucketElement element) { return !is(element); }

	/**
	 * Example: JPEG flags & LAYER (2) is non-zero, so isLayer is true.
	 */
	private boolean has(int flag) { return (flags & flag) != 0; }

	public boolean isRoot() { return this == ROOT; }
	public boolean nonRoot() { return this != ROOT; }
	public boolean isLayer() { return has(F.LAYER); }
	public boolean isRawLayer() { return has(F.RAW_LAYER); }
	public boolean isImage() { return has(F.IMAGE); }
	public boolean isPano() { return has(F.PANO); }
	public boolean isScan() { return has(F.SCAN); }
	public boolean isDocument() { return has(F.DOCUMENT); }
	public boolean hasZoomify() { return has(F.ZOOMIFY); }
	/**
	 * Panoramas and scans both count; is3D gives the same answer.
	 */
	public boolean hasBubble() { return has(F.PANO) || has(F.SCAN); }
	public boolean is3D() { return hasBubble(); }
	public boolean hasHotspots() { return has(F.HOTSPOTS); }
	public boolean hasThumbs() { return has(F.THUMBS); }
	public boolean hasTiles() { return has(F.TILES); }
	/** Published to and downloaded from the online storage. */
	public boolean isOnlineType() { return has(F.ONLINE); }
	/** Its data file itself is served (so it must be on disk), not only its thumbnail and tiles. */
	public boolean isOnlineServingData() { return has(F.SERVING); }
	/** Has no data of its own to download, so it always counts as downloaded. */
	public boolean isAlwaysDownloaded() { return has(F.NOFILE); }
	/**
	 * Identity checks on specific constants, independent of the flags.
	 */
	public boolean isFolder() { return this == FOLDER; }
	public boolean isMap() { return this == MAP; }
	public boolean isPlaceholder() { return this == PLACEHOLDER; }
	public boolean isPdf() { return this == PDF; }
	public boolean isTruview() { return this == TRUVIEW; }
	public boolean isScalypso() { return this == SCALYPSO; }
	public boolean isCPano() { return this == CPANO; }
	public boolean isNavisworks() { return this == NAVISWORKS; }

	/** Key of the fixed thumbnail of the type for the "preview" size. */
	public String previewPath() { return "preview/" + mimeType; }
	/** Key of the fixed thumbnail of the type for the "cropped" size. */
	public String croppedPath() { return "cropped/" + mimeType; }

	// ---------------------------------------------------------------- static

	/** The type of a mime type string; UNKNOWN when null or not known. */
	public static MimeTypes of(String mimeType) {
		// Null skips the map and goes straight to UNKNOWN, as does any string not registered.
		MimeTypes t = mimeType == null ? null : BY_TYPE.get(mimeType);
		return t == null ? UNKNOWN : t;
	}

	public static MimeTypes of(BaseBucketElement element) {
		// A null element is treated like a null mime type.
		return of(element == null ? null : element.getMimeType());
	}

	/** The plain-file type of a file extension (without dot); UNKNOWN when not known. */
	public static MimeTypes ofExtension(String ext) {
		// Only non-plantview types are in the map: "rcp" gives UNKNOWN even though RECAP lists it,
		// while "JPG" gives JPEG.
		MimeTypes t = ext == null ? null : BY_EXT.get(ext.toLowerCase(Locale.ROOT));
		return t == null ? UNKNOWN : t;
	}

	/**
	 * Each call returns a new MimeGroup, built by Groups.group.
	 */
	public static MimeGroup groupOf(String mimeType) { return of(mimeType).group.group(); }
	public static MimeGroup groupOf(BaseBucketElement element) { return of(element).group.group(); }
	public static String iconOf(String mimeType) { return of(mimeType).icon; }
	public static String typeNameOf(String mimeType) { return of(mimeType).typeName; }
	public static String typeGroupKeyOf(String mimeType) { return of(mimeType).group.key(); }
	public static String typeGroupNameOf(String mimeType) { return of(mimeType).group.groupName(); }

	/**
	 * Unknown or null input answers false through UNKNOWN, which has no flags.
	 */
	public static boolean isLayer(String mimeType) { return of(mimeType).isLayer(); }
	public static boolean isLayer(BaseBucketElement e) { return of(e).isLayer(); }
	/**
	 * Being the negation, it is true for unknown or null types.
	 */
	public static boolean nonLayer(String mimeType) { return !isLayer(mimeType); }
	public static boolean isRawLayer(String mimeType) { return of(mimeType).isRawLayer(); }
	public static boolean isRawLayer(BaseBucketElement e) { return of(e).isRawLayer(); }
	public static boolean isMap(String mimeType) { return of(mimeType).isMap(); }
	public static boolean isMap(BaseBucketElement e) { return of(e).isMap(); }
	public static boolean isFolder(String mimeType) { return of(mimeType).isFolder(); }
	public static boolean isFolder(BaseBucketElement e) { return of(e).isFolder(); }
	public static boolean isPlaceholder(String mimeType) { return of(mimeType).isPlaceholder(); }
	public static boolean isPlaceholder(BaseBucketElement e) { return of(e).isPlaceholder(); }
	public static boolean isImage(String mimeType) { return of(mimeType).isImage(); }
	public static boolean isImage(BaseBucketElement e) { return of(e).isImage(); }
	public static boolean nonImage(String mimeType) { return !isImage(mimeType); }
	public static boolean isPdf(String mimeType) { return of(mimeType).isPdf(); }
	public static boolean isPdf(BaseBucketElement e) { return of(e).isPdf(); }
	public static boolean isPano(String mimeType) { return of(mimeType).isPano(); }
	public static boolean isPano(BaseBucketElement e) { return of(e).isPano(); }
	public static boolean isScan(String mimeType) { return of(mimeType).isScan(); }
	public static boolean isScan(BaseBucketElement e) { return of(e).isScan(); }
	public static boolean isDocument(String mimeType) { return of(mimeType).isDocument(); }
	public static boolean isDocument(BaseBucketElement e) { return of(e).isDocument(); }
	public static boolean hasZoomify(String mimeType) { return of(mimeType).hasZoomify(); }
	public static boolean hasZoomify(BaseBucketElement e) { return of(e).hasZoomify(); }
	public static boolean hasBubble(String mimeType) { return of(mimeType).hasBubble(); }
	public static boolean hasBubble(BaseBucketElement e) { return of(e).hasBubble(); }
	public static boolean hasHotspots(String mimeType) { return of(mimeType).hasHotspots(); }
	public static boolean isOnlineServingData(BaseBucketElement e) { return of(e).isOnlineServingData(); }

	/**
	 * True when the element carries a cache of its own (thumbnail or tiles) that is published with it.
	 */
	public static boolean hasCacheProperty(co.melnoria.projects.domain.BucketElement e) {
		// Only checks that a thumbnail or tiles are present, not what they contain.
		return e != null && (e.getThumbnail() != null || e.getTiles() != null);
	}

	/**
	 * Types published online: those whose data is served, and scans whose cache (thumbnail, tiles)
	 * is published.
	 */
	public static boolean isOnlineType(co.melnoria.projects.domain.BucketElement e) {
		MimeTypes t = of(e);
		// Example: a RECAP scan with tiles is online even without ONLINE, and one with neither
		// cache is not; a JPEG is online either way.
		return t.isOnlineType() || (t.isScan() && hasCacheProperty(e));
	}

	public static boolean notOnlineType(co.melnoria.projects.domain.BucketElement e) {
		return !isOnlineType(e);
	}

	// ---------------------------------------------------------------- groups

	/**
	 * Groups of types, as shown in the element tree (the MIME buckets), ordered by priority.
	 */
	public enum Groups {
		/**
		 * Priorities step by 10, from ROOT at 0 to OTHERS at 120; this is the order groups are
		 * ranked by.
		 */
		ROOT("root", "Root", "fa fa-fw fa-sitemap", 0),
		MAPS("maps", "Maps", "fa fa-fw fa-globe", 10),
		FOLDERS("folders", "Folders", "fa fa-fw fa-folder", 20),
		PLACEHOLDERS("placeholders", "Placeholders", "fa fa-fw fa-square-o", 30),
		SCANS("scans", "Scans", "fa fa-fw fa-street-view", 40),
		PANORAMAS("panoramas", "Panoramas", "fa fa-fw fa-globe", 50),
		IMAGES("images", "Images", "fa fa-fw fa-picture-o", 60),
		DOCUMENTS("documents", "Documents", "fa fa-fw fa-file-text-o", 70),
		MODELS("models", "Models", "fa fa-fw fa-object-group", 80),
		VIDEOS("videos", "Videos", "fa fa-fw fa-film", 90),
		ARCHIVES("archives", "Archives", "fa fa-fw fa-file-archive-o", 100),
		HOTSPOTS("hotspots", "Hotspots", "fa fa-fw fa-map-marker", 110),
		OTHERS("others", "Others", "fa fa-fw fa-file-o", 120);

		private final String key;
		private final String groupName;
		private final String icon;
		private final int priority;

		Groups(String key, String groupName, String icon, int priority) {
			this.key = key;
			this.groupName = groupName;
			this.icon = icon;
			this.priority = priority;
		}

		public String key() { return key; }
		public String groupName() { return groupName; }
		public String icon() { return icon; }
		public int priority() { return priority; }

		/** A fresh MimeGroup of this group (callers may change their copy). */
		public MimeGroup group() {
			// A new object on every call, so one caller's changes never reach another caller.
			MimeGroup g = new MimeGroup();
			g.setKey(key);
			g.setName(groupName);
			g.setPriority(priority);
			return g;
		}

		/** The group of a key; OTHERS when unknown. */
		public static Groups of(String key) {
			for (Groups g : values()) {
				// A null key never matches, because equals is called on the constant's key, so it
				// falls through to OTHERS.
				if (g.key.equals(key)) {
					return g;
				}
			}
			return OTHERS;
		}

		/**
		 * Unknown keys get the name and icon of OTHERS.
		 */
		public static String groupNameOf(String key) { return of(key).groupName; }
		public static String iconOf(String key) { return of(key).icon; }
	}
}
