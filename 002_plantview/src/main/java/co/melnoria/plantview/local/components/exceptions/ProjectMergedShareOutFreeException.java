/*
 * Merged-project exception whose error page is errorShareOut; its message and stored project come
 * from ProjectMergedException.
 */
package co.melnoria.plantview.local.components.exceptions;

import co.melnoria.plantview.local.components.ProjectMerged;

public class ProjectMergedShareOutFreeException extends ProjectMergedException {

    public ProjectMergedShareOutFreeException(ProjectMerged merged) {
        super(merged);
    }

    @Override
    public String getErrorPage() {
        return "errorShareOut";
    }
}
