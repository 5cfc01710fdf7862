/*
 * Unchecked failure carrying a user-facing message from API service calls.
 */
package co.melnoria.plantview.api.service;

public class ApiServiceException extends RuntimeException {

	public ApiServiceException(String message) {
		super(message);
	}
}
