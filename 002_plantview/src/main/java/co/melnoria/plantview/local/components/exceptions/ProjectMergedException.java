/*
 * Base for exceptions about one merged project: it stores the project for getProjectMerged and
 * leaves the error page to each subclass.
 */
package co.melnoria.plantview.local.components.exceptions;

import co.melnoria.plantview.local.components.ProjectMerged;

public abstract class ProjectMergedException extends ProjectException
        implements ExceptionWithErrorPage, ExceptionWithProjectMerged {
    protected ProjectMerged merged;

    @Override
    public ProjectMerged getProjectMerged() {
        return merged;
    }

    public ProjectMergedException(ProjectMerged merged) {
        // A null project gives the message unknown; otherwise the message reads name ---
        // id@partitionKey, for example Farm --- 42@p1.
        super(merged == null ? "unknown"
                : merged.getName().concat(" --- ").concat(merged.getId()).concat("@").concat(merged.getPartitionKey()));
        this.merged = merged;
    }
}
