/*
 * Base for services that call the remote API through client methods returning a ResponseWrapper.
 * call checks this thread's network status, runs the request and unwraps the payload. Every
 * failure becomes an ApiServiceException with a localized message, and logError decodes and logs
 * error responses through the subclass's logger. The server-mode checks read the thread's current
 * server mode.
 */
package co.melnoria.plantview.api.service;

import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusContextHolder;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;
import co.melnoria.plantview.local.util.Utils;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.ResourceAccessException;

public abstract class AbstractApiService {

	@Autowired
	protected ApiCodeDecoder apiCodeDecoder;

	@Autowired
	protected LocalMessages messages;

	protected abstract Logger getLogger();

	/**
	 * The supplier runs only while the network status is online, so an offline state fails without
	 * sending any request.
	 */
	protected <T> T call(String label, Supplier<ResponseWrapper<T>> call) {

		NetworkStatus network = NetworkStatusContextHolder.getNetworkStatus();

		if (network.isOnline()) {

			try {

				ResponseWrapper<T> response = call.get();

				if (!ResponeStatus.isOK(response)) {

					String message = logError(label, response);
					throw new ApiServiceException(message);
				}

				return response.getResponse();

			} catch (ApiServiceException error) {

				// Rethrown unchanged so that the catch-all below does not replace the decoded
				// message with the generic I/O one.
				throw error;

			} catch (ResourceAccessException error) {

				throw new ApiServiceException(messages.projectNetworkGenericException());

			} catch (Throwable error) {

				getLogger().error(label, error);
				throw new ApiServiceException(messages.projectIOGenericException());
			}

		} else {

			// Uses the offline message resolved from the network status, and falls back to the
			// generic network message when none is resolved.
			throw new ApiServiceException(Utils.resolveNetworkOfflineMessage(network)
					.orElse(messages.projectNetworkGenericException()));
		}
	}

	protected String logError(String label, ResponseWrapper<?> response) {

		String message = apiCodeDecoder.decodeMessage(response);
		// When moreInfo is present it is prefixed with ": ", so moreInfo "quota" and message
		// "denied" are logged as "quota: denied".
		getLogger().error("{} - response status={}, code={}, message={}", //
				label, response.getStatus(), response.getCode(),
				Optional.ofNullable(response.getMoreInfo()).map(i -> i.concat(": ")).orElse("").concat(message));

		return message;
	}

	public boolean notServerPrivate() {
		return !isServerPrivate();
	}

	public boolean isServerPrivate() {
		ServerMode serverMode = ServerModeContextHolder.getServerMode();
		return serverMode.isPrivate();
	}
}
