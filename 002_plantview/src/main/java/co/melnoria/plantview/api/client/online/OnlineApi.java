/*
 * Calls the remote online service's configuration, disk-usage, obsolete-id and metadata-retention
 * endpoints for a caller-supplied partition key. Each method gets a RestTemplate from
 * template(partitionKey), resolves its path with endpointURL, and sends buildRequestEntity, with
 * the argument as the body where there is one. It then returns the deserialized body. A
 * RestClientErrorException raised during the exchange is turned into a returned error response
 * instead of propagating, so callers inspect the result rather than catching.
 */
package co.melnoria.plantview.api.client.online;

import co.melnoria.components.online.DiskSpaceInfo;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.AbstractApi;
import co.melnoria.plantview.api.client.RestResponseErrorHandler;
import co.melnoria.plantview.local.components.online.domain.BotCompany;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class OnlineApi extends AbstractApi {

	public ResponseWrapper<List<BotCompany>> getOnlineConfiguration(String partitionKey) {

		RestTemplate restTemplate = template(partitionKey);

		ResponseEntity<ResponseWrapper<List<BotCompany>>> responseEntity = null;

		try {
			responseEntity = restTemplate.exchange(endpointURL("/online/config"), HttpMethod.GET, buildRequestEntity(),
					new ParameterizedTypeReference<ResponseWrapper<List<BotCompany>>>() {
					});
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			// The exception's ResponseBase is wrapped so a failure comes back with the same return
			// type as a success, carrying the error details.
			return new ResponseWrapper<>(e.getResponseBase());
		}

		// Only reached when the exchange returned normally; the body is returned as deserialized,
		// and Spring gives null here if the reply had no body.
		return responseEntity.getBody();
	}

	public ResponseBase syncDiskSpaceUage(String partitionKey, String ownerId, DiskSpaceInfo diskSpaceUsage) {

		RestTemplate restTemplate = template(partitionKey);

		ResponseEntity<ResponseBase> responseEntity = null;

		try {
			// ownerId is appended with String.concat, so it must not be null, since concat throws
			// NullPointerException before any request is sent.
			responseEntity = restTemplate.exchange(endpointURL("/online/used-space/".concat(ownerId)), HttpMethod.POST,
					buildRequestEntity(diskSpaceUsage), new ParameterizedTypeReference<ResponseBase>() {
					});

		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			// ResponseBase already matches the return type, so the error is returned directly
			// rather than wrapped as in the other methods.
			return e.getResponseBase();
		}

		return responseEntity.getBody();
	}

	public ResponseWrapper<List<String>> findObsoleteCompanyIds(String partitionKey, List<String> companyIds) {

		RestTemplate restTemplate = template(partitionKey);

		ResponseEntity<ResponseWrapper<List<String>>> responseEntity = null;

		try {
			responseEntity = restTemplate.exchange(endpointURL("/online/obsolete_ids"), HttpMethod.POST,
					buildRequestEntity(companyIds), new ParameterizedTypeReference<ResponseWrapper<List<String>>>() {
					});
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			return new ResponseWrapper<>(e.getResponseBase());
		}

		return responseEntity.getBody();
	}

	public ResponseWrapper<Map<String, Integer>> findAccountWithMetadataRetention(String partitionKey,
			Set<String> accountIds) {

		RestTemplate restTemplate = template(partitionKey);

		ResponseEntity<ResponseWrapper<Map<String, Integer>>> responseEntity = null;

		try {
			// The Set of ids is the POST body, and the reply is deserialized as a map from String
			// keys to Integer values.
			responseEntity = restTemplate.exchange(endpointURL("/online/metadata-retention"), HttpMethod.POST,
					buildRequestEntity(accountIds), new ParameterizedTypeReference<ResponseWrapper<Map<String, Integer>>>() {
					});
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			return new ResponseWrapper<>(e.getResponseBase());
		}

		return responseEntity.getBody();
	}

}
