/*
 * Builds every cache path from the project folder and the hashes of the bucket and element, never
 * from their names. Renaming a bucket or element therefore leaves its cache in place, and only a
 * hash change moves it. The paths are only computed: callers create the folders or check whether
 * they exist. The attribute setters keep the stored folder names in step with the current hash.
 */
package co.melnoria.plantview.local.components.io.service;

import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Project;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.stereotype.Service;

/**
 * Layout of the generated cache of a project (thumbnails and tiles), kept apart from the user's files:
 * <pre>
 * &lt;project folder&gt;/.plantview/&lt;bucket hash&gt;/&lt;element hash&gt;.thumbs/&lt;type&gt;.jpg   (type: preview, cropped)
 * &lt;project folder&gt;/.plantview/&lt;bucket hash&gt;/&lt;element hash&gt;.tiles/...           (ImageProperties.xml|json, TileGroupN/z-x-y.jpg)
 * </pre>
 * The element's thumbnail and tiles attributes hold the name of these folders.
 */
@Service
public class PluginService {

	public static final String PLUGIN_FOLDER = ".plantview";
	public static final String THUMBS_SUFFIX = ".thumbs";
	public static final String TILES_SUFFIX = ".tiles";

	public Path pluginFolderPath(Path projectPath, Project project) {
		// Resolves the folder path the same way IOService.plantviewPath does, so the cache always
		// lies inside the project folder.
		return projectPath.resolve(project.getFolderPath()).resolve(PLUGIN_FOLDER);
	}

	public Path pluginPath(Path projectPath, Project project, Bucket bucket) {
		return pluginFolderPath(projectPath, project).resolve(bucket.getId().getHash());
	}

	public Path thumbnailFolderPath(Path projectPath, Project project, BucketElement element) {
		// Goes through the element's bucket, so the element must have one; e.g. element hash
		// "ab12" gives the folder "ab12.thumbs".
		return pluginPath(projectPath, project, element.getBucket()).resolve(element.getId().getHash() + THUMBS_SUFFIX);
	}

	public Path thumbnailPath(Path projectPath, Project project, BucketElement element, String type) {
		// type is used as the file's base name; e.g. "preview" gives preview.jpg.
		return thumbnailFolderPath(projectPath, project, element).resolve(type + ".jpg");
	}

	public Path tilesPath(Path projectPath, Project project, BucketElement element) {
		return pluginPath(projectPath, project, element.getBucket()).resolve(element.getId().getHash() + TILES_SUFFIX);
	}

	public Path zoomifyTilesPath(Path projectPath, Project project, BucketElement element, String tileGroup, String tile) {
		// tileGroup and tile are resolved as given, e.g. "TileGroup0" and then "2-1-0.jpg".
		return tilesPath(projectPath, project, element).resolve(tileGroup).resolve(tile);
	}

	public boolean thumbnailPathNotExists(Path projectPath, Project project, BucketElement element) {
		return Files.notExists(thumbnailFolderPath(projectPath, project, element));
	}

	public boolean tilesPathNotExists(Path projectPath, Project project, BucketElement element) {
		return Files.notExists(tilesPath(projectPath, project, element));
	}

	/** Points the thumbnail attribute at the element's (current hash) thumbnail folder, if it has one. */
	public void setThumbnailAttribute(BucketElement element) {
		// A null attribute means the element has no thumbnails and stays null; otherwise the name
		// is rewritten, for instance after a hash change.
		if (element.getThumbnail() != null) {
			element.setThumbnail(element.getId().getHash() + THUMBS_SUFFIX);
		}
	}

	/** Points the tiles attribute at the element's (current hash) tiles folder, if it has one. */
	public void setTilesAttribute(BucketElement element) {
		if (element.getTiles() != null) {
			element.setTiles(element.getId().getHash() + TILES_SUFFIX);
		}
	}
}
