/*
 * Runs the tolerance engine on one scan element and its candidates, and returns the response the
 * engine fills.
 */
package co.melnoria.plantview.local.components.pointcloud.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.pointcloud.engines.tolerance.ToleranceCandidate;
import co.melnoria.plantview.local.components.pointcloud.engines.tolerance.ToleranceContext;
import co.melnoria.plantview.local.components.pointcloud.engines.tolerance.ToleranceEngine;
import co.melnoria.plantview.local.components.pointcloud.engines.tolerance.ToleranceResponse;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.projects.domain.ProjectElementNode;

import java.nio.file.Path;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectElementToleranceService {

    @Autowired
    private LocalMessages messages;

    @Autowired
    private ToleranceEngine toleranceEngine;

    public ToleranceResponse validateElementNodes(ProjectMerged projectMerged, ProjectElementNode sphericalPhotoElement,
            Path e57Path, float[] eRange, List<ToleranceCandidate> candidates, float tolerance) {
        ToleranceContext context = new ToleranceContext(projectMerged,
                sphericalPhotoElement, e57Path, eRange, candidates, tolerance);
        // The context gets its services from the messages bean before work is called on it.
        context.initializeServices(messages);
        ToleranceResponse toleranceResponse = new ToleranceResponse();
        // work fills the response passed in rather than returning one, so a fresh response is
        // created first and returned afterwards.
        toleranceEngine.work(context, toleranceResponse);
        return toleranceResponse;
    }

}
