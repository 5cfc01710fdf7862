/*
 * Tracks whether each account can reach the server by polling an endpoint with that account's
 * credentials and caching the result. An IdentitySynchEvent, or a cache miss during a check, loads
 * the identity, builds a RestTemplate from its decoded password and caches both. A check sends a
 * GET and maps the outcome to a NetworkStatus by API code series. A username and password check
 * uses a one-off template and leaves all caches untouched.
 */
package co.melnoria.plantview.api.client.network;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.plantview.api.client.AbstractApi;
import co.melnoria.plantview.api.client.ApiCodeSeries;
import co.melnoria.plantview.api.client.PreemptiveRestTemplateFactory;
import co.melnoria.plantview.api.client.RestResponseErrorHandler;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.events.IdentitySynchEvent;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.SecurityEncoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class SimpleNetworkMonitor extends AbstractApi implements NetworkMonitor, InitializingBean {

	protected static final Logger logger = LoggerFactory.getLogger(SimpleNetworkMonitor.class);

	/**
	 * Network Endpoint to use for verifying network status
	 */
	private String endpointUrl;

	@Autowired
	protected PreemptiveRestTemplateFactory restTemplateFactory;
	@Autowired
	protected SecurityEncoder securityEncoder;
	@Autowired
	protected LocalMessages localMessages;
	@Autowired
	protected IdentityService identityService;

	/**
	 * Filled by identity events and by synchronizeIdentity; read only when a template is built.
	 */
	private Map<String, Identity> identityCache = Collections.synchronizedMap(new HashMap<>());
	private Map<String, RestTemplate> restTemplateCache = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Latest status per account; entries are replaced by new instances, never changed in place by
	 * this class.
	 */
	private Map<String, NetworkStatus> networkStatusCache = Collections.synchronizedMap(new HashMap<>());

	@Override
	public Optional<NetworkStatus> getNetworkStatus(String accountId) {
		return Optional.ofNullable(networkStatusCache.get(accountId));
	}

	@Override
	public NetworkStatus softVerifyAndGetNetworkStatus(String accountId) {
		Optional<NetworkStatus> networkStatus = getNetworkStatus(accountId);
		// Only a missing status, ONLINE or OFFLINE_IDENTITY triggers a new check; paused,
		// credential, license, session, unknown, TX and INITIALIZING statuses come from the cache
		// without a network call.
		boolean verify = networkStatus.map(ns -> ns.isOnline() || ns.isOfflineIdentity()).orElse(true);
		if (verify) doVerifyNetwork(accountId);
		return networkStatusCache.get(accountId);
	}

	@Override
	public NetworkStatus verifyNetwork(String accountId) {
		return doVerifyNetwork(accountId);
	}

	@Override
	public NetworkStatus verifyNetwork(String username, String password) {
		return doVerifyNetwork(username, password);
	}
	
	@Override
	public void pause(String accountId, String reason) {
		// The paused status stays until verifyNetwork or an identity event overwrites it, since
		// softVerifyAndGetNetworkStatus never re-checks it.
		updateNetworkStatus(accountId, null, NetworkStatus.Status.OFFLINE_PAUSED, reason);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Resolved once after injection and reused by every check, so no verification may run
		// before this bean is initialized.
		endpointUrl = super.endpointURL("/poll?token=true");
	}

	@EventListener
	@Override
	public void onApplicationEvent(IdentitySynchEvent event) {
		// The identity is cached before the template is rebuilt, because synchronizeRestTemplate
		// reads it from the cache; the check then runs with the new credentials.
		Identity identity = event.getIdentity();
		identityCache.put(identity.getAccountId(), identity);
		synchronizeRestTemplate(identity.getAccountId());
		verifyNetwork(identity.getAccountId());
	}

	protected NetworkStatus doVerifyNetwork(String accountId) {
		return doVerifyNetwork(accountId, (RestTemplate) null);
	}

	protected NetworkStatus doVerifyNetwork(RestTemplate restTemplate) {
		return doVerifyNetwork(null, restTemplate);
	}
	
	protected NetworkStatus doVerifyNetwork(String accountId, RestTemplate restTemplate) {
		
		// With an account id, any template passed in is ignored and the cached one is used; on a
		// miss the identity is loaded once and the lookup is retried.
		if (accountId != null) {
			restTemplate = restTemplateCache.get(accountId);
			if (restTemplate == null) {
				synchronizeIdentity(accountId);
				restTemplate = restTemplateCache.get(accountId);
			}
		}

		NetworkStatus networkStatus = null;
		if (restTemplate != null) {
			try {
				restTemplate.exchange(endpointUrl, HttpMethod.GET, super.buildRequestEntity(), Void.class);
				// A completed exchange goes through the same code mapping as an error response,
				// using a built ResponseBase.
				networkStatus = updateNetworkStatus(accountId, ResponseBase.of(200, 0, null));
			} catch (RestResponseErrorHandler.RestClientErrorException c) {
				networkStatus = updateNetworkStatus(accountId, c.getResponseBase());
			} catch (Exception x) {
				// Any other failure, such as a connection error, becomes OFFLINE_UNKNOWN and is
				// logged in short form.
				networkStatus = updateNetworkStatus(accountId, NetworkStatus.Status.OFFLINE_UNKNOWN);
				logger.warn(endpointUrl + ": " + ThrowableUtils.prettyPrintShort(x));
			}
		} else {
			// Reached when the account has no stored identity, or when neither an account id nor a
			// template was given.
			networkStatus = updateNetworkStatus(accountId, NetworkStatus.Status.OFFLINE_IDENTITY);
		}
		logger.debug("Network verified: " + networkStatus);
		return networkStatus;
	}
	
	/**
	 * The template comes fresh from the factory and the account id is null, so the status is
	 * returned but not cached.
	 */
	protected NetworkStatus doVerifyNetwork(String username, String password) {
		RestTemplate restTemplate = restTemplateFactory.getTemplate(username, password);
		return doVerifyNetwork(null, restTemplate);
	}

	protected NetworkStatus updateNetworkStatus(String accountId, ResponseBase apiResponse) {
		NetworkStatus networkStatus = null;
		// Checks run in this order, so a code matching several series takes the first one:
		// credentials, access denied or unauthorized, then license, then client session.
		if (ApiCodeSeries.isCredentialsError(apiResponse.getCode()) 
				|| ApiCodeSeries.isAccessDenied(apiResponse.getCode())
				|| ApiCodeSeries.isUnAuthorized(apiResponse.getCode())) {
			networkStatus = updateNetworkStatus(accountId, apiResponse.getCode(), NetworkStatus.Status.OFFLINE_CREDENTIALS,
					localMessages.messageByCode(apiResponse.getCode(), NetworkStatus.Status.OFFLINE_UNKNOWN));
		} else if (ApiCodeSeries.isLicenseError(apiResponse.getCode())) {
			networkStatus = updateNetworkStatus(accountId, apiResponse.getCode(), NetworkStatus.Status.OFFLINE_LICENSE,
					localMessages.messageByCode(apiResponse.getCode(), NetworkStatus.Status.OFFLINE_LICENSE));
		} else if (ApiCodeSeries.isClientSessionError(apiResponse.getCode())) {
			networkStatus = updateNetworkStatus(accountId, apiResponse.getCode(), NetworkStatus.Status.OFFLINE_SESSION,
					localMessages.messageByCode(apiResponse.getCode(), NetworkStatus.Status.OFFLINE_SESSION));
		} else if (apiResponse.getCode() == 0 && apiResponse.getStatus() == 200) {
			networkStatus = updateNetworkStatus(accountId, apiResponse.getCode(), NetworkStatus.Status.ONLINE, 
					localMessages.networkStatus(NetworkStatus.Status.ONLINE));
		} else {
			// Any other response becomes OFFLINE_UNKNOWN with a null code, so the server's code is
			// dropped.
			networkStatus = updateNetworkStatus(accountId, NetworkStatus.Status.OFFLINE_UNKNOWN, 
					localMessages.networkStatus(NetworkStatus.Status.OFFLINE_UNKNOWN));
		}
		return networkStatus;
	}

	protected NetworkStatus updateNetworkStatus(String accountId, NetworkStatus.Status status) {
		return updateNetworkStatus(accountId, null, status, localMessages.networkStatus(status));
	}

	protected NetworkStatus updateNetworkStatus(String accountId, NetworkStatus.Status status, String message) {
		return updateNetworkStatus(accountId, null, status, message);
	}

	/**
	 * Each update builds a new instance with contoken set to the current time, so statuses already
	 * handed out keep their old values.
	 */
	protected NetworkStatus updateNetworkStatus(String accountId, Integer code, NetworkStatus.Status status, String message) {
		NetworkStatus networkStatus = new DefaultNetworkStatus();

		networkStatus.code(code);
		networkStatus.contoken(System.currentTimeMillis());
		networkStatus.status(status);
		networkStatus.message(message);

		// Without an account id the status is only returned, as in the username and password
		// check.
		if (accountId != null) 
			networkStatusCache.put(accountId, networkStatus);

		return networkStatus;
	}

	protected void synchronizeIdentity(String accountId) {
		Identity identity = identityService.selectIdentity(accountId);
		// If no identity is stored, nothing is cached and the caller still finds no template.
		if (identity != null) {
			identityCache.put(accountId, identity);
			synchronizeRestTemplate(accountId);
		}
	}

	protected void synchronizeRestTemplate(String accountId) {
		Identity identity = identityCache.get(accountId);
		// Needs the identity to be in identityCache already; the stored password is decoded before
		// the template is built, and the result replaces any earlier template.
		RestTemplate restTemplate = restTemplateFactory.getTemplate(identity.getUsername(),
				securityEncoder.decode(identity.getPassword()));
		restTemplateCache.put(accountId, restTemplate);
	}

}
