/*
 * Merged-project exception rendered through the errorNotAvailableOnline page; the base constructor
 * already builds the message and stores the project for getProjectMerged.
 */
package co.melnoria.plantview.local.components.exceptions;

import co.melnoria.plantview.local.components.ProjectMerged;

public class ProjectNotAvailableOnlineException extends ProjectMergedException {

    public ProjectNotAvailableOnlineException(ProjectMerged merged) {
        super(merged);
        this.merged = merged;
    }

    @Override
    public String getErrorPage() {
        return "errorNotAvailableOnline";
    }
}
