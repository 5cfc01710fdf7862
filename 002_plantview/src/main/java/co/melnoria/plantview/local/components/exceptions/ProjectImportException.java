/*
 * Project import failure whose constructors forward a message, a cause or both unchanged to
 * ProjectException.
 */
package co.melnoria.plantview.local.components.exceptions;

public class ProjectImportException extends ProjectException {

    public ProjectImportException(String msg) {
        super(msg);
    }

    public ProjectImportException(Throwable t) {
        super(t);
    }

    public ProjectImportException(String msg, Throwable t) {
        super(msg, t);
    }
}
