/*
 * Implemented by exceptions that name the view to render when they reach the user.
 */
package co.melnoria.plantview.local.components.exceptions;

public interface ExceptionWithErrorPage {

    String getErrorPage();
}
