/*
 * Base for services that compare a project's cloud and local copies ahead of a data move.
 * doCompare asks the injected compare service for per-mime-group differences and writes summary
 * counts into a CompareResult that the caller supplies. DataMoveRequest is a plain holder for the
 * project id and import type of a move. Subclasses reach the compare service only through
 * doCompare, because the field is private and filled by Spring injection.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.datamove.CompareResult;
import co.melnoria.plantview.local.components.service.datamove.SqueezeProject;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.projects.data.movement.ImportType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractProjectDataMoveAdapter {

    @Autowired
    private ProjectDataMoveCompareService dataMoveCompareService;

    public static class DataMoveRequest {

        String projectId;

        ImportType importType;

        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        public ImportType getImportType() {
            return importType;
        }

        public void setImportType(ImportType importType) {
            this.importType = importType;
        }

        /**
         * Null fields are left out of the text, but the separator after projectId stays: with only
         * projectId "p1" set, the result is "DataMoveRequest [projectId=p1, ]".
         */
        @Override
        public String toString() {
            return "DataMoveRequest ["
                + (projectId != null ? "projectId=" + projectId + ", " : "")
                + (importType != null ? "importType=" + importType : "")
                + "]";
        }

    }

    /**
     * The counts are numbers of mime groups, not of files: a group with deleted 3 adds one to
     * toclean. The down flag is only passed through to projectCompare.
     */
    protected void doCompare(String partitionKey, ProjectMerged merged, CompareResult baseResult, boolean down) {
        List<ProjectDataMoveCompareService.MimeGroupCompare> mimeGroupCompare = dataMoveCompareService
            .projectCompare(partitionKey, merged.getId(), down);
        baseResult.setProject(SqueezeProject.of(merged.cloud()));
        baseResult.setLocal(SqueezeProject.of(merged.local()));
        baseResult.setShowControls(UserPrincipal.resolveFromSecurityContext().isShowControls());
        baseResult.setToclean(mimeGroupCompare.stream()
            .filter(c -> c.deleted() > 0)
            .count());
        if (merged.projectOwned().isStorageActive()) {
            baseResult.setToget(mimeGroupCompare.stream()
                .filter(c -> c.added() > 0 || c.updated() > 0)
                .count());
            baseResult.setTodownload(mimeGroupCompare.stream()
                .filter(c -> (c.added() > 0 || c.updated() > 0) && c.uploaded() > 0)
                .count());
            baseResult.setToupload(mimeGroupCompare.stream()
                .filter(c -> c.notuploaded() > 0)
                .count());
        }
    }

}
