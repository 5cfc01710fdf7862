/*
 * Project state exception: the message-less constructor relies on ProjectException's default
 * constructor, and the others forward the message and cause.
 */
package co.melnoria.plantview.local.components.exceptions;

public class ProjectStateChangedException extends ProjectException {

    public ProjectStateChangedException() {
    }

    public ProjectStateChangedException(String msg) {
        super(msg);
    }

    public ProjectStateChangedException(String msg, Throwable t) {
        super(msg, t);
    }
}
