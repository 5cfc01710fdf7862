/*
 * Spring component that builds a fresh AnalyzerContext per call, each sharing the injected face
 * map service. The caller picks whether the snapshot comes from stored metadata, is empty, or is
 * supplied along with a task.
 */
package co.melnoria.plantview.local.components.analyzer.engine;

import co.melnoria.plantview.local.components.analyzer.service.AnalyzerProjectService;
import co.melnoria.plantview.local.components.analyzer.service.MetadataSnapshot;
import co.melnoria.plantview.local.components.io.cpano.CPanoFaceMapService;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds analyzer contexts; the "fast" ones only compare the folder with the metadata (the caller
 * runs importProjectPath), the task ones also carry the task and its options.
 */
@Component
public class AnalyzerContextFactory {

	@Autowired
	private AnalyzerProjectService projectService;

	@Autowired
	private CPanoFaceMapService faceMapService;

	/**
	 * Compared with the stored metadata of the project.
	 */
	public AnalyzerContext fastWithSnapshot(ProjectOwned project, Path projectPath, String partitionKey) {
		// The snapshot is built from stored metadata at call time, so the comparison reflects the
		// metadata as it was at that moment.
		return new AnalyzerContext(project, projectPath, partitionKey,
				projectService.buildEngineProjectSnapshot(partitionKey, project.getId()), faceMapService);
	}

	/**
	 * Compared with nothing: every file on disk is an element to add.
	 */
	public AnalyzerContext fastWithEmtpySnapshot(ProjectOwned project, Path projectPath, String partitionKey) {
		// With an empty snapshot, nothing can be changed, unchanged or missing: every found file
		// lands in the to-add list.
		return new AnalyzerContext(project, projectPath, partitionKey, MetadataSnapshot.empty(), faceMapService);
	}

	public AnalyzerContext forTask(Task task, ProjectOwned project, Path projectPath, String partitionKey, MetadataSnapshot snapshot,
			AnalysisOptions options) {
		// The caller's snapshot is used as given; forTask attaches the task and options to the new
		// context.
		return new AnalyzerContext(project, projectPath, partitionKey, snapshot, faceMapService).forTask(task, options);
	}
}
