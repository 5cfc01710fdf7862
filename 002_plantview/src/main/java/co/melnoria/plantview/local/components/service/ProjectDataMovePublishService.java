/*
 * Builds the publish-side comparison for a project: capability and save-mode flags copied from the
 * merged project, whether unpublished changes exist, then the shared doCompare run with download
 * false, so local-only elements count as added. publishVersion hands the request's import type and
 * message to ProjectDataMoveService.upload, which checks the network before uploading.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.datamove.PublishCompareResult;
import co.melnoria.plantview.local.components.service.datamove.PublishDataMoveRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectDataMovePublishService extends AbstractProjectDataMoveAdapter {

	@Autowired
	private ProjectDataMoveService dataMoveService;
	@Autowired
	private ProjectService projectService;

	@Transactional
	public PublishCompareResult compare(String partitionKey, String projectOwnedId) {
		// Resolves the merged project from the project service's cache before delegating to the
		// merged overload.
		return compare(partitionKey, projectService.projectMergedFromCache(partitionKey, projectOwnedId));
	}

	@Transactional
	public PublishCompareResult compare(String partitionKey, ProjectMerged merged) {
		PublishCompareResult compare = new PublishCompareResult();

		compare.setCanPublishAdvancedMerge(merged.canPublishAdvancedMerge());
		compare.setCanStorageUpload(merged.canStorageUpload());
		compare.setPublishSaveModeReplace(merged.isPublishSaveModeReplace());
		compare.setPublishSaveModeUpdate(merged.isPublishSaveModeUpdate());
		compare.setPublishSaveModeBoth(merged.isPublishSaveModeBoth());

		// Looked up by partition and the merged project's id.
		compare.setHasChanges(projectService.hasUnpublishedChanges(partitionKey, merged.getId()));

		doCompare(partitionKey, merged, compare, false);

		return compare;
	}

	public void publishVersion(ProjectMerged merged, String partitionKey, PublishDataMoveRequest publishRequest) {
		// The message property is passed through PropertyUtil.nullIfEmpty before getMessage is
		// read below, so these two steps must stay in this order.
		PropertyUtil.nullIfEmpty(publishRequest, "message");

		dataMoveService.upload(merged, partitionKey, publishRequest.getImportType(), publishRequest.getMessage());
	}

}
