/*
 * Project rename failure whose constructors forward a message, a cause or both unchanged to
 * ProjectException.
 */
package co.melnoria.plantview.local.components.exceptions;

public class ProjectRenameException extends ProjectException {

    public ProjectRenameException(String msg) {
        super(msg);
    }

    public ProjectRenameException(Throwable t) {
        super(t);
    }

    public ProjectRenameException(String msg, Throwable t) {
        super(msg, t);
    }
}
