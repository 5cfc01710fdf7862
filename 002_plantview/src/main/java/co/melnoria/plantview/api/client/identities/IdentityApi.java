/*
 * Two POST calls against the identity endpoints. One authenticates with a username and password
 * and sends the client identifier to fetch the Identity. The other sends company ids under an
 * account's template and returns the list of strings the server answers with. Both turn
 * RestClientErrorException into a ResponseWrapper around the server's ResponseBase, so failures
 * return rather than throw.
 */
package co.melnoria.plantview.api.client.identities;

import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.AbstractApi;
import co.melnoria.plantview.api.client.RestResponseErrorHandler;
import co.melnoria.plantview.local.components.domain.Identity;

import java.util.List;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class IdentityApi extends AbstractApi {

	public ResponseWrapper<Identity> getIdentity(String username, String password, boolean force) {
		RestTemplate restTemplate = super.template(username, password);

		HttpHeaders headers = new HttpHeaders();
		// Locale.toString uses underscores but Accept-Language expects hyphens, so en_US is sent
		// as en-US.
		headers.set(HttpHeaders.ACCEPT_LANGUAGE, LocaleContextHolder.getLocale().toString().replace("_", "-"));
        
		ResponseEntity<ResponseWrapper<Identity>> responseEntity = null;
		try {
			// The force flag is appended as is, giving force=true or force=false in the query.
			responseEntity = restTemplate.exchange(
					super.endpointURL("/identity?catchEye=e7b52ecd-405d-11f0-8092-80fa5b51130b&force=" + force),
					HttpMethod.POST, super.buildRequestEntity(identifierService.getIdentifier(), headers),
					new ParameterizedTypeReference<ResponseWrapper<Identity>>() {
					});
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			// The header is read only for that one code; any other error ResponseBase is passed
			// back unchanged.
			ResponseBase responseBase = e.getResponseBase();

			/*
			 * For code 401111 pass the 'X-Reg' header token on as moreInfo.
			 */
			if (responseBase.getCode().intValue() == 401111)
				responseBase.setMoreInfo(e.getResponseHeaders().getFirst("X-Reg"));

			return new ResponseWrapper<>(responseBase);
		}
		return responseEntity.getBody();
	}
	
    /**
     * The body of a successful response is returned as is, with no further checks.
     */
    public ResponseWrapper<List<String>> findObsoleteAccountIds(String accountId, List<String> companyIds) {
    	
		RestTemplate restTemplate = super.template(accountId);
		
		ResponseEntity<ResponseWrapper<List<String>>> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(
					super.endpointURL("/identity/obsolete_ids"),
					HttpMethod.POST,
					super.buildRequestEntity(companyIds),
					new ParameterizedTypeReference<ResponseWrapper<List<String>>>() {});
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			return new ResponseWrapper<>(e.getResponseBase());
		}
		return responseEntity.getBody();
				
    }

}
