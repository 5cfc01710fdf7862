/*
 * Asks the remote release service whether an update is available for the given client version.
 * RestTemplate puts the version into the {clientVersion} URI variable. A RestClientErrorException
 * is returned as a ResponseWrapper carrying its ResponseBase, so callers check the wrapper instead
 * of catching.
 */
package co.melnoria.plantview.api.client.release;

import co.melnoria.components.releases.ReleaseAvailable;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.AbstractApi;
import co.melnoria.plantview.api.client.RestResponseErrorHandler;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ReleaseApi extends AbstractApi {

	public ResponseWrapper<ReleaseAvailable> checkForUpdates(String partitionKey, String clientVersion) {

		RestTemplate restTemplate = template(partitionKey);

		ResponseEntity<ResponseWrapper<ReleaseAvailable>> responseEntity = null;

		try {
			responseEntity = restTemplate.exchange(endpointURL("/releases/check/{clientVersion}"), HttpMethod.GET, buildRequestEntity(),
					new ParameterizedTypeReference<ResponseWrapper<ReleaseAvailable>>() {
					}, clientVersion);
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			return new ResponseWrapper<>(e.getResponseBase());
		}

		// Reached only when the exchange succeeded; the deserialized body is returned unchanged.
		return responseEntity.getBody();
	}

}
