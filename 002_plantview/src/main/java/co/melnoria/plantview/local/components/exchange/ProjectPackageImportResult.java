/*
 * Pairs the outcome of a data import with the Project it produced; the status, code and messages
 * all come from the wrapped DataImportResult.
 */
package co.melnoria.plantview.local.components.exchange;

import co.melnoria.projects.data.movement.DataImportResult;
import co.melnoria.projects.domain.Project;

public class ProjectPackageImportResult {
    private Project project;
    private DataImportResult delegate;

    public ProjectPackageImportResult(DataImportResult delegate, Project project) {
        this.delegate = delegate;
        this.project = project;
    }

    /**
     * Returns the project passed at construction, whatever the delegate reports about success.
     */
    public Project getProject() {
        return project;
    }

    public boolean isOk() {
        return delegate.isOk();
    }

    public boolean isKo() {
        return delegate.isKo();
    }

    public int getCode() {
        return delegate.getCode();
    }

    public Throwable getError() {
        return delegate.getError();
    }

    public String getErrorMessage() {
        return delegate.getErrorMessage();
    }

    public String getMessage() {
        return delegate.getMessage();
    }
}
