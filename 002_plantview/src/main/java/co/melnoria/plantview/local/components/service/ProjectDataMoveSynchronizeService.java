/*
 * Builds the synchronize-side comparison: capability flags copied from the merged project, then
 * the shared doCompare run with download true, so remote-only elements count as added and
 * local-only ones as deleted. getServerVersion downloads the project with the request's import
 * type through ProjectDataMoveService.download, which checks the network first.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.datamove.SynchronizeCompareResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectDataMoveSynchronizeService extends AbstractProjectDataMoveAdapter {

	@Autowired
	private ProjectDataMoveService dataMoveService;
	@Autowired
	private ProjectService projectService;

	public SynchronizeCompareResult compare(String partitionKey, String projectOwnedId) {
		// Resolves the merged project from the project service's cache before delegating to the
		// merged overload.
		return compare(partitionKey, projectService.projectMergedFromCache(partitionKey, projectOwnedId));
	}

	public SynchronizeCompareResult compare(String partitionKey, ProjectMerged merged) {
		SynchronizeCompareResult compare = new SynchronizeCompareResult();

		compare.setCanUseAdvancedMerge(merged.canUseAdvancedMerge());
		compare.setCanStorageDownload(merged.canStorageDownload());
		compare.setCanSynchronize(merged.canSynchronize());
		compare.setCanSyncAndDownload(merged.canSyncAndDownload());

		doCompare(partitionKey, merged, compare, true);

		return compare;
	}

	/**
	 * Passes no project path and no origin id, so path setup is skipped and a project folder is
	 * created for the download.
	 */
	public void getServerVersion(String partitionKey, DataMoveRequest moveRequest) {
		dataMoveService.download(partitionKey, moveRequest.projectId, null, moveRequest.importType);
	}

}
