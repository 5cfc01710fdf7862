/*
 * General project I/O failure. Its constructors pass a message, a cause or both straight to
 * ProjectException, and the no-argument form uses ProjectException's default constructor.
 */
package co.melnoria.plantview.local.components.exceptions;

public class ProjectIOGenericException extends ProjectException {

    public ProjectIOGenericException() {
    }

    public ProjectIOGenericException(Throwable t) {
        super(t);
    }

    public ProjectIOGenericException(String msg) {
        super(msg);
    }

    public ProjectIOGenericException(String msg, Throwable t) {
        super(msg, t);
    }
}
