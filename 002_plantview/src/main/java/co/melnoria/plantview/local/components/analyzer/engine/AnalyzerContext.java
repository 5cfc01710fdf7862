/*
 * Compares a project folder on disk with a metadata snapshot and sorts its elements into to-add,
 * to-update, unchanged and missing lists, which the engine turns into task elements.
 * importProjectPath must run first. It fills buckets, found, files and unknowns while walking the
 * folder, then classifies the found elements against the snapshot; every getter only returns those
 * results. The same instance can be bound to a task through forTask, after which it also answers
 * cancellation and tracks per-element working times for the engine's worker threads.
 */
package co.melnoria.plantview.local.components.analyzer.engine;

import co.melnoria.plantview.local.components.analyzer.domain.AnalyzerTaskElement;
import co.melnoria.plantview.local.components.analyzer.service.MetadataSnapshot;
import co.melnoria.plantview.local.components.io.cpano.CPanoFace;
import co.melnoria.plantview.local.components.io.cpano.CPanoFaceMap;
import co.melnoria.plantview.local.components.io.cpano.CPanoFaceMapService;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.mimetype.detector.ScalypsoAssetDetector;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.service.PluginService;
import co.melnoria.plantview.local.components.io.service.exceptions.IOServiceException;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Cubic;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElementId;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One look at a project folder compared with the stored metadata (the snapshot).
 * <p>Layout read: each folder of the project folder is a bucket (hash and folder: its name), each
 * file in it an element (hash: the file name, name: without extension). A folder holding
 * {@code TruView.xml} is a TRUVIEW scan; the six face files of a cubic panorama form one CPANO
 * element (hash: the front face file); images in a panorama folder ({@link ElementSymlinkBinder})
 * are EPANO. Hidden entries (the generated cache among them) are skipped; files in the project
 * folder itself, deeper folders and files of unknown type are the unknowns.
 * <p>While a task runs on it, the context also holds the task, its options and the elements in work.
 */
public class AnalyzerContext {

	private final ProjectOwned project;
	private final Path projectPath;
	private final String partitionKey;
	private final MetadataSnapshot snapshot;
	private final CPanoFaceMapService faceMapService;
	/**
	 * Set only by forTask; on a fast context it stays null, and isCancelling then looks only at
	 * thread interruption.
	 */
	private Task task;
	private AnalysisOptions options;

	/**
	 * Buckets that received at least one element, keyed by bucket hash in sorted folder order; a
	 * stored bucket is reused so that new elements keep it.
	 */
	private final Map<String, Bucket> buckets = new LinkedHashMap<>();
	/**
	 * Elements found on disk, keyed by id in the order met; a later element with the same id
	 * replaces the earlier value.
	 */
	private final Map<BucketElementId, BucketElement> found = new LinkedHashMap<>();
	/**
	 * Disk paths of each found element, read later by readMetadata through filesOf.
	 */
	private final Map<BucketElementId, List<Path>> files = new HashMap<>();
	private final List<Path> unknowns = new ArrayList<>();
	private final List<BucketElement> toAdd = new ArrayList<>();
	private final List<BucketElement> toUpdate = new ArrayList<>();
	private final List<BucketElement> unchanged = new ArrayList<>();
	private final List<BucketElement> missing = new ArrayList<>();

	/**
	 * Start time of each element in work; a concurrent map because worker threads add and remove
	 * entries while snapshots read them.
	 */
	private final Map<TaskElementId, Long> workingSince = new ConcurrentHashMap<>();

	public AnalyzerContext(ProjectOwned project, Path projectPath, String partitionKey, MetadataSnapshot snapshot,
			CPanoFaceMapService faceMapService) {
		this.project = project;
		this.projectPath = projectPath;
		this.partitionKey = partitionKey;
		this.snapshot = snapshot;
		this.faceMapService = faceMapService;
	}

	/**
	 * Package-private and mutating: it returns this same context with the task and options set.
	 */
	AnalyzerContext forTask(Task task, AnalysisOptions options) {
		this.task = task;
		this.options = options;
		return this;
	}

	/**
	 * Reads the project folder and sorts its files into new, changed (other size or type) and
	 * unchanged elements; stored elements with no file are the missing ones.
	 */
	public void importProjectPath() {
		// The project folder path is resolved against projectPath; Path.resolve returns an
		// absolute folder path unchanged.
		Path projectFolder = projectPath.resolve(project.getFolderPath());
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(projectFolder)) {
			// Entries are sorted, so buckets and elements come in the same name order on every
			// run.
			for (Path entry : sorted(entries)) {
				if (isHidden(entry)) {
					continue;
				}
				if (Files.isDirectory(entry)) {
					importBucketPath(entry);
				} else {
					// Plain files at the project level are never elements.
					unknowns.add(entry);
				}
			}
		} catch (IOException x) {
			// IOException from this level or from a bucket folder becomes the unchecked
			// IOServiceException, which aborts the whole import.
			throw new IOServiceException("Cannot read project folder '" + projectFolder + "': " + x.getMessage(), x);
		}
		// Classification compares only size and MIME type, not checksum, so a file edited without
		// changing size counts as unchanged until a complete analysis re-reads it.
		for (BucketElement element : found.values()) {
			BucketElement stored = snapshot.getElement(element.getId());
			if (stored == null) {
				toAdd.add(element);
			} else if (!Objects.equals(stored.getSize(), element.getSize()) || !Objects.equals(stored.getMimeType(), element.getMimeType())) {
				toUpdate.add(element);
			} else {
				unchanged.add(element);
			}
		}
		for (BucketElement stored : snapshot.getElements().values()) {
			// Stored elements whose type is isAlwaysDownloaded are never counted as missing, even
			// with no file on disk.
			if (!found.containsKey(stored.getId()) && !MimeTypes.of(stored).isAlwaysDownloaded()) {
				missing.add(stored);
			}
		}
	}

	/**
	 * Uses the stored bucket when the folder name is known, otherwise a new MIME bucket; a bucket
	 * is recorded only once an element is added, so an empty folder leaves no trace.
	 */
	private void importBucketPath(Path folder) throws IOException {
		String hash = folder.getFileName().toString();
		Bucket bucket = snapshot.getBuckets().get(hash);
		if (bucket == null) {
			bucket = new Bucket();
			bucket.setId(Bucket.BucketId.with(project.getId(), hash));
			bucket.setFolder(hash);
			bucket.setType(Bucket.Type.MIME);
		}
		List<Path> entries;
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
			entries = sorted(stream);
		}
		// Name-to-path lookup used to check whether all cube faces exist; names in one folder are
		// unique, so toMap meets no duplicate key.
		Map<String, Path> byName = entries.stream().collect(Collectors.toMap(p -> p.getFileName().toString(), p -> p));
		List<String> faceFiles = new ArrayList<>();
		for (Path entry : entries) {
			String fileName = entry.getFileName().toString();
			// Skips face files already claimed by an earlier face of the same panorama, so six
			// faces give one element; in sorted order, the first face met claims them all.
			if (isHidden(entry) || faceFiles.contains(fileName)) {
				continue;
			}
			if (Files.isDirectory(entry)) {
				// A subfolder is an element only when it holds TRUVIEW_FILE; its folder name is
				// then both hash and name, with no extension.
				if (Files.isRegularFile(entry.resolve(IOService.TRUVIEW_FILE))) {
					addElement(bucket, fileName, fileName, null, MimeTypes.TRUVIEW, Collections.singletonList(entry));
				} else {
					unknowns.add(entry);
				}
				continue;
			}
			int dot = fileName.lastIndexOf('.');
			// Splits at the last dot: a.b.jpg gives base a.b and ext jpg, while a name with no dot
			// gets a null ext and so the UNKNOWN type.
			String base = dot > 0 ? fileName.substring(0, dot) : fileName;
			String ext = dot > 0 ? fileName.substring(dot + 1) : null;
			// Files matching ScalypsoAssetDetector.SYOPRJ are neither elements nor unknowns; the
			// comparison adds the dot and ignores case.
			if (ext != null && ("." + ext).equalsIgnoreCase(ScalypsoAssetDetector.SYOPRJ)) {
				continue;
			}
			MimeTypes type = typeOf(ext, hash);
			if (type.isImage()) {
				Optional<List<String>> faces = cubicFaces(base, ext, byName);
				if (faces.isPresent()) {
					faceFiles.addAll(faces.get());
					// cubicFaces returns faces only when some map names this base and defines a
					// front suffix; faceMapOf(base) then supplies that suffix and the panorama
					// name.
					CPanoFaceMap map = faceMapService.faceMapOf(base).get();
					String front = map.suffixOf("front").orElse("");
					String panorama = map.panoramaNameOf(base).get();
					// The element hash is the front face file name: panorama room, front suffix _f
					// and ext jpg give room_f.jpg, whichever face was met first.
					String frontFile = panorama + front + "." + ext;
					// The element's paths are the face files in the map's face order, and its size
					// is their total.
					BucketElement element = addElement(bucket, frontFile, panorama, ext, MimeTypes.CPANO,
							faces.get().stream().map(byName::get).collect(Collectors.toList()));
					Cubic cubic = new Cubic();
					cubic.setFront(front);
					element.setCubic(cubic);
					continue;
				}
			}
			if (type == MimeTypes.UNKNOWN) {
				unknowns.add(entry);
				continue;
			}
			BucketElement element = addElement(bucket, fileName, base, ext, type, Collections.singletonList(entry));
			// For these types the file name is also recorded as the element target.
			if (type.isScalypso()) {
				element.setTarget(fileName);
			}
		}
	}

	private static MimeTypes typeOf(String ext, String bucketHash) {
		if (ext == null) {
			return MimeTypes.UNKNOWN;
		}
		// Scan types are matched by extension before the generic mapping, so their extensions win
		// over whatever ofExtension would give.
		for (MimeTypes scan : new MimeTypes[] { MimeTypes.SCALYPSO, MimeTypes.RECAP, MimeTypes.PVZ, MimeTypes.VPZ }) {
			if (scan.hasExt(ext)) {
				return scan;
			}
		}
		MimeTypes type = MimeTypes.ofExtension(ext);
		// An image in a folder named X.pano becomes EPANO, so that ElementSymlinkBinder can link
		// it to a scan in folder X.
		if (type.isImage() && ElementSymlinkBinder.hasSymlinkSuffix(bucketHash)) {
			return MimeTypes.EPANO;
		}
		return type;
	}

	/**
	 * The six face file names when base names a face of a known naming scheme and every face file
	 * (same extension) is there.
	 */
	private Optional<List<String>> cubicFaces(String base, String ext, Map<String, Path> byName) {
		// Without a face map service, no file is grouped as a cube face.
		if (faceMapService == null) {
			return Optional.empty();
		}
		// Maps are tried in order; the first one whose faces all exist with the same extension and
		// that defines a front suffix wins.
		for (CPanoFaceMap map : faceMapService.getFaceMaps()) {
			Optional<String> panorama = map.panoramaNameOf(base);
			if (!panorama.isPresent() || map.getFaces().isEmpty()) {
				continue;
			}
			List<String> names = new ArrayList<>();
			for (CPanoFace face : map.getFaces()) {
				names.add(panorama.get() + face.getSuffix() + "." + ext);
			}
			// All faces must be present: with five of six, each face file is handled on its own by
			// its type.
			if (names.stream().allMatch(byName::containsKey) && map.suffixOf("front").isPresent()) {
				return Optional.of(names);
			}
		}
		return Optional.empty();
	}

	private BucketElement addElement(Bucket bucket, String hash, String name, String ext, MimeTypes type, List<Path> paths)
			throws IOException {
		// putIfAbsent keeps the first bucket object per hash; the other elements of the folder
		// pass the same object anyway.
		buckets.putIfAbsent(bucket.getId().getHash(), bucket);
		BucketElement element = new BucketElement();
		element.setId(BucketElementId.with(project.getId(), bucket.getId().getHash(), hash));
		element.setBucket(bucket);
		element.setName(name);
		element.setExt(ext);
		element.setMimeType(type.mimeType());
		long size = 0;
		for (Path path : paths) {
			// A folder element is sized by walking it; sizes are added in a long.
			size += diskSize(path);
		}
		element.setSize(size);
		found.put(element.getId(), element);
		files.put(element.getId(), paths);
		return element;
	}

	private static long diskSize(Path path) throws IOException {
		if (!Files.isDirectory(path)) {
			return Files.size(path);
		}
		// Counts only regular files beneath the folder at any depth; the stream is closed to
		// release the directory handles.
		try (Stream<Path> walk = Files.walk(path)) {
			long total = 0;
			for (Path p : (Iterable<Path>) walk::iterator) {
				if (Files.isRegularFile(p)) {
					total += Files.size(p);
				}
			}
			return total;
		}
	}

	private static boolean isHidden(Path path) {
		// Names starting with a dot and the plugin cache folder are skipped at both levels walked.
		return path.getFileName().toString().startsWith(".") || path.getFileName().toString().equals(PluginService.PLUGIN_FOLDER);
	}

	private static List<Path> sorted(DirectoryStream<Path> stream) {
		List<Path> list = new ArrayList<>();
		stream.forEach(list::add);
		Collections.sort(list);
		return list;
	}

	/**
	 * Files on disk with no stored element.
	 */
	public List<BucketElement> getBucketElementsToAdd() {
		// These getters copy their lists, so callers cannot change the classification, whereas
		// getUnknowns and getBuckets hand out the live collections.
		return new ArrayList<>(toAdd);
	}

	/**
	 * Files whose stored element no longer matches (size or type); a fast look leaves them out of
	 * the metadata until an analysis updates them.
	 */
	public List<BucketElement> getBucketElementsToUpdateExcluded() {
		return new ArrayList<>(toUpdate);
	}

	public List<BucketElement> getBucketElementsUnchanged() {
		return new ArrayList<>(unchanged);
	}

	/**
	 * Stored elements whose file is gone.
	 */
	public List<BucketElement> getBucketElementsMissing() {
		return new ArrayList<>(missing);
	}

	/**
	 * Paths in the project folder that are no element.
	 */
	public List<Path> getUnknowns() {
		return unknowns;
	}

	public Map<String, Bucket> getBuckets() {
		return buckets;
	}

	/**
	 * The file(s) of a found element: one path (for TRUVIEW its folder), six for CPANO (front first
	 * not guaranteed).
	 */
	public List<Path> filesOf(BucketElementId id) {
		// An id with no disk files, such as a missing element's, gives an empty list, and
		// readMetadata then builds the path itself.
		return files.getOrDefault(id, Collections.emptyList());
	}

	public MetadataSnapshot getSnapshot() {
		return snapshot;
	}

	public ProjectOwned getProject() {
		return project;
	}

	public Path getProjectPath() {
		return projectPath;
	}

	public String getPartitionKey() {
		return partitionKey;
	}

	public Task getTask() {
		return task;
	}

	public AnalysisOptions getOptions() {
		return options;
	}

	public boolean isCancelling() {
		// True when the task is cancelling or the current worker thread was interrupted, for
		// example by the pool's shutdownNow.
		return (task != null && task.getState() == Task.State.CANCELLING) || Thread.currentThread().isInterrupted();
	}

	public void working(AnalyzerTaskElement element) {
		// Keyed by task element id; a second call for the same element restarts its clock.
		workingSince.put(element.getId(), System.currentTimeMillis());
	}

	public void notWorking(AnalyzerTaskElement element) {
		workingSince.remove(element.getId());
	}

	/**
	 * Adds to a working element's snapshot the seconds spent on it.
	 */
	public void enhanceWorkingTakElementSnapshot(TaskElementSnapshot<AnalyzerTaskElement> snapshot) {
		Long since = workingSince.get(snapshot.getElement().getId());
		if (since != null) {
			// Whole seconds, truncated: 2500 ms shows as 2 s; elements not in work keep their
			// info.
			snapshot.setInfo((System.currentTimeMillis() - since) / 1000 + " s");
		}
	}
}
