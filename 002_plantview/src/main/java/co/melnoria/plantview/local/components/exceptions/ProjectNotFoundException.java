/*
 * Raised with a message built by the caller when a project is missing, and rendered through the
 * errorProjectNotFound page.
 */
package co.melnoria.plantview.local.components.exceptions;

public class ProjectNotFoundException extends ProjectException implements ExceptionWithErrorPage {
    public ProjectNotFoundException(String msg) {
        super(msg);
    }

    @Override
    public String getErrorPage() {
        return "errorProjectNotFound";
    }
}
