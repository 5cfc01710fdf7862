/*
 * Thrown when an operation is refused for lack of permission.
 */
package co.melnoria.plantview.api.service;

public class ApiServiceAccessDeniedException extends ApiServiceException {

	public ApiServiceAccessDeniedException(String message) {
		super(message);
	}
}
