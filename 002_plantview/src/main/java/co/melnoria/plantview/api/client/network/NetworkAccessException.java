/*
 * Unchecked exception, with an optional message, for failed network access.
 */
package co.melnoria.plantview.api.client.network;

public class NetworkAccessException extends RuntimeException {

	public NetworkAccessException() {
		super();
	}

	public NetworkAccessException(String message) {
		super(message);
	}

}
