/*
 * Resolves a cached project, or one of its buckets, to a folder path on disk and hands that
 * folder's absolute path to WindowsExplorer.open. Each public overload first looks the project up
 * in LocalProjectCache by partition key and project id. It then asks IOService for the path and
 * funnels into explore(Path) and finally the protected explore(String), the one place that calls
 * WindowsExplorer.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.browser.windows.WindowsExplorer;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Project;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FolderExplorerService {

	@Autowired
	private LocalProjectCache localProjectCache;

	@Autowired
	private IOService ioService;

	@Autowired
	private ProjectElementService elementService;

	/**
	 * Does nothing when the cache has no entry for the project; otherwise the path is built from
	 * the merged local path plus the project's folder path.
	 */
	public void exploreFolder(String partitionKey, String projectId) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		if (merged != null) {
			Project project = merged.local();

			explore(ioService.plantviewPath(merged.localPath(), project.getFolderPath()));
		}
	}

	public void exploreFolder(String partitionKey, Bucket.BucketId bi) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, bi.getProjectId());

		if (merged != null) {
			Project project = merged.local();

			// Both the project and the bucket must resolve; a null from either lookup ends the
			// call without opening anything.
			Bucket b = elementService.selectBucket(partitionKey, bi);

			if (b != null) {
				explore(ioService.bucketPath(merged.localPath(), project, b));
			}
		}
	}

	public void exploreFolder(String partitionKey, BaseBucketElement.BucketElementId bei) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, bei.getProjectId());

		if (merged != null) {
			Project project = merged.local();

			// An element id opens the folder of the bucket that contains the element, the same
			// folder the bucket overload would open.
			BucketElement be = elementService.selectBucketElementLight(partitionKey, bei);

			if (be != null) {
				explore(ioService.bucketPath(merged.localPath(), project, be.getBucket()));
			}
		}
	}

	public void explore(Path folder) {
		explore(folder.toAbsolutePath().toString());
	}

	protected void explore(String target) {
		WindowsExplorer.open(target);
	}
}
