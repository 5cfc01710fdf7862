/*
 * Posts a list of company ids to the companies multi-path endpoint, using the RestTemplate for the
 * given account, and returns the wrapped map of paths. Error responses come back as a wrapper
 * around the server's ResponseBase instead of as an exception.
 */
package co.melnoria.plantview.api.client.companies;

import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.AbstractApi;
import co.melnoria.plantview.api.client.RestResponseErrorHandler;

import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class CompanyApi extends AbstractApi {

	/**
	 * Response payload mapping each key to a list of path strings; the no-argument constructor and
	 * setter let the response converter populate it.
	 */
	public static class CompanyPathMultipleWrapper {

		private Map<String, List<String>> multiplePaths;

		public CompanyPathMultipleWrapper() {
			super();
		}

		public Map<String, List<String>> getMultiplePaths() {
			return multiplePaths;
		}

		public void setMultiplePaths(Map<String, List<String>> multiplePaths) {
			this.multiplePaths = multiplePaths;
		}

	}

	public ResponseWrapper<CompanyPathMultipleWrapper> getCompanyPathMultiple(String accountId, List<String> companyId) {

		RestTemplate restTemplate = super.template(accountId);

		ResponseEntity<ResponseWrapper<CompanyPathMultipleWrapper>> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(super.endpointURL("/companies/paths/multi"), HttpMethod.POST,
					super.buildRequestEntity(companyId),
					new ParameterizedTypeReference<ResponseWrapper<CompanyPathMultipleWrapper>>() {
					});
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			// The wrapper then carries only the ResponseBase, so callers must inspect it rather
			// than catch an exception.
			return new ResponseWrapper<>(e.getResponseBase());
		}
		return responseEntity.getBody();
	}

}
