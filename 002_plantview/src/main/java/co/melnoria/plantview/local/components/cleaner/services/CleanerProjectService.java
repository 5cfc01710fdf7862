/*
 * Removes one bucket element from disk and from the project metadata in a fixed order. First the
 * element's file goes, then the extra face files of a cubic panorama, then its thumbnail folder
 * and tiles, then its metadata, and optionally the bucket folder once empty. The element's own
 * files go through deletePath, while thumbnails, tiles and the folder go through deletePathSafe.
 * All file steps run before the metadata delete, so an exception from deletePath leaves the
 * metadata in place.
 */
package co.melnoria.plantview.local.components.cleaner.services;

import co.melnoria.plantview.local.components.analyzer.service.AnalyzerProjectService;
import co.melnoria.plantview.local.components.io.cpano.CPanoFace;
import co.melnoria.plantview.local.components.io.cpano.CPanoFaceMap;
import co.melnoria.plantview.local.components.io.cpano.CPanoFaceMapService;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectOwned;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Deletes a bucket element: its file(s), its generated cache, then its metadata (tree nodes, tags,
 * exclusions, the element).
 */
@Service
public class CleanerProjectService {

	@Autowired
	private IOService ioService;

	@Autowired
	private AnalyzerProjectService projectService;

	@Autowired
	private CPanoFaceMapService faceMapService;

	/**
	 * @param deleteEmptyFolder also remove the bucket folder when the deletion left it empty
	 * @return true when the element was the last one of its bucket in the metadata
	 */
	public boolean deleteBucketElement(String partitionKey, ProjectOwned project, BucketElement element, Path projectPath,
			boolean deleteEmptyFolder) throws IOException {
		// The bucket is needed below for the bucket folder path and the bucket id. When the
		// element arrives without one, it is loaded by project id and hash. If no bucket is
		// stored, it falls back to Bucket.dummyFolder built from the same id and hash.
		if (element.getBucket() == null) {
			Bucket.BucketId bucketId = Bucket.BucketId.with(element.getId().getProjectId(), element.getId().getBucketHash());
			element.setBucket(Optional.ofNullable(projectService.selectBucket(partitionKey, bucketId))
					.orElse(Bucket.dummyFolder(bucketId.getProjectId(), bucketId.getHash())));
		}
		Path elementPath = ioService.elementPath(projectPath, project, element);
		// A cubic panorama has one extra file per face. The face map is the first one whose
		// "front" suffix equals the element's cubic front value. When no map matches, no face
		// files are deleted.
		if (MimeTypes.CPANO.is(element) && element.getCubic() != null) {
			Optional<CPanoFaceMap> faceMap = faceMapService.getFaceMaps().stream()
					.filter(m -> Objects.equals(m.suffixOf("front").orElse(null), element.getCubic().getFront())).findFirst();
			if (faceMap.isPresent()) {
				// Each face file sits beside the element and is named element name + face suffix +
				// extension. For example, name "room", suffix "_f" and ext "jpg" give
				// "room_f.jpg". A null extension adds no dot.
				String ext = element.getExt() == null ? "" : "." + element.getExt();
				for (CPanoFace face : faceMap.get().getFaces()) {
					ioService.deletePath(elementPath.resolveSibling(element.getName() + face.getSuffix() + ext));
				}
			}
		}
		ioService.deletePath(elementPath);
		ioService.deletePathSafe(ioService.pluginService().thumbnailFolderPath(projectPath, project, element));
		ioService.deletePathSafe(ioService.pluginService().tilesPath(projectPath, project, element));
		// Runs only after every file step above has returned without an exception.
		projectService.deleteBucketElement(partitionKey, element.getId());
		Path bucketPath = ioService.bucketPath(projectPath, project, element.getBucket());
		// The bucket folder is removed only when requested, when it is not the project's plantview
		// folder itself, and when it is empty.
		if (deleteEmptyFolder && !bucketPath.equals(ioService.plantviewPath(projectPath, project.getFolderPath()))
				&& ioService.isDirectoryEmptySafe(bucketPath)) {
			ioService.deletePathSafe(bucketPath);
		}
		// Queried after the delete, so true means no element is left in this bucket's metadata.
		return projectService.isBucketEmpty(partitionKey, element.getBucket().getId());
	}
}
