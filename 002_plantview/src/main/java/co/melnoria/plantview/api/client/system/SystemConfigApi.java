/*
 * Fetches the basic system configuration, a map of string pairs, from the remote endpoint without
 * sending credentials. An error response becomes a wrapper that carries the error details instead
 * of an exception.
 */
package co.melnoria.plantview.api.client.system;

import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.AbstractApi;
import co.melnoria.plantview.api.client.RestResponseErrorHandler;

import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class SystemConfigApi extends AbstractApi {

	public ResponseWrapper<Map<String, String>> getBasicConfig() {

		RestTemplate restTemplate = templateWithoutCredentials();
		ResponseEntity<ResponseWrapper<Map<String, String>>> responseEntity = null;
		try {

			responseEntity = restTemplate.exchange(endpointURL("/system/parameters/urls"), HttpMethod.GET, buildRequestEntity(),
					new ParameterizedTypeReference<ResponseWrapper<Map<String, String>>>() {});
		}
		catch (RestResponseErrorHandler.RestClientErrorException c) {

			// The error handler raises this exception for error responses. Wrapping its response
			// base lets callers check the status instead of catching.
			return new ResponseWrapper<Map<String, String>>(c.getResponseBase());
		}
		return responseEntity.getBody();
	}

}
