/*
 * Authenticates username and password tokens for the Spring Security chain, choosing a login path
 * from the thread's ServerMode and the current request. Demo mode checks a one-time passphrase and
 * creates a demo identity, and a mockUuid parameter allows a mock identity on private hosts.
 * Otherwise credentials are checked against the remote identity API when the network status
 * allows, or against the locally stored password hash on private hosts. Each principal built gets
 * a JSON summary of its identity. After success it publishes an audit event, stores license data
 * outside online mode and, for single sign-on or saved-request logins, makes sure the project list
 * is cached.
 */
package co.melnoria.plantview.local.security;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.components.security.sso.SSOTokenProvider;
import co.melnoria.components.web.util.HTMLCharacterEscapes;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.identities.IdentityApi;
import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.auditing.events.AuditLoginEvent;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.domain.MockIdentity;
import co.melnoria.plantview.local.components.service.DemoIdentityService;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.SettingsService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;
import co.melnoria.plantview.local.security.exceptions.UserLicenseExpiredException;
import co.melnoria.plantview.local.security.license.LicenseHelper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Service
public class DefaultAuthenticationProvider implements AuthenticationProvider {

	private static final Logger logger = LoggerFactory.getLogger(DefaultAuthenticationProvider.class);

	@Autowired
	private ApplicationEventPublisher publisher;

	@Autowired
	private IdentityService identityService;

	@Autowired
	private IdentityApi identityApi;

	@Autowired
	private DemoIdentityService demoService;

	@Autowired
	private SecurityEncoder securityEncoder;

	@Autowired
	private ApiCodeDecoder apiCodeDecoder;

	@Autowired
	private NetworkMonitor networkMonitor;

	@Autowired
	private SettingsService settingsService;

	@Autowired
	private LicenseHelper licenseHelper;

	@Autowired
	private SSOTokenProvider ssoTokenProvider;

	/**
	 * Used only by addJsonBuffer; it is configured once in the constructor, before any field
	 * injection happens.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();

	@Autowired
	private ProjectService projectService;

	@Autowired
	private LocalProjectCache localProjectCache;

	@Autowired
	private LocalMessages localMessages;

	@Autowired
	private EnvironmentConfiguration environmentConfiguration;

	/**
	 * Registers the modules found on the classpath plus JavaTimeModule, sets NON_NULL inclusion
	 * and escapes characters as HTMLCharacterEscapes defines, for every principal JSON buffer.
	 */
	public DefaultAuthenticationProvider() {
		objectMapper.findAndRegisterModules();
		objectMapper.registerModule(new JavaTimeModule());
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		objectMapper.getFactory().setCharacterEscapes(new HTMLCharacterEscapes());
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		/** Public hosts require online mode */
		ServerMode serverMode = ServerModeContextHolder.getServerMode();
		// Only a private request, a loopback client addressing localhost, may log in while online
		// mode is off; any other request fails here before credentials are read.
		if (serverMode.isPublic() && serverMode.notOnlineMode()) {
			throw new BadCredentialsException(localMessages.securityOnlineModeNotAvailable());
		}

		/** Request needed to extract informations */
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
				.getRequest();

		// Demo mode takes precedence over both other paths; outside it, the mere presence of a
		// mockUuid parameter, even an empty one, selects the mock path and skips the credential
		// check.
		UserPrincipal principal = null;
		if (serverMode.isDemoMode()) {
			principal = applyDemoAuthentication(request);

		} else {
			String rUuid = request.getParameter("mockUuid");
			if (rUuid != null) {
				principal = applyAnonymousAuthentication(serverMode, request, rUuid);

			} else {
				principal = applyAuthentication(serverMode, authentication, request);
			}
		}

		// The demo and mock paths return a principal or throw, so a null here comes from the
		// credential path: an unknown user on the private offline path, or a failed remote
		// response that the decoder did not turn into an exception.
		if (principal == null) {
			logger.error("User Authentication Principal is null");
			if (serverMode.isOnlineMode()) {
				if (serverMode.isDemoMode()) {
					throw new InternalAuthenticationServiceException(localMessages.securityOnlineRequiresConnection());

				} else {
					throw new InternalAuthenticationServiceException(localMessages.securityDemoNotAvailable());
				}

			} else {
				throw new InternalAuthenticationServiceException(localMessages.securityRequiresConnection());
			}
		}

		// The audit event is published before the environment is prepared, so a login that later
		// fails in preparePlantviewEnvironment has still been audited.
		publisher.publishEvent(AuditLoginEvent.buildEvent(this, principal, request));
		logger.info("User '{}' authenticated", principal.getUsername());

		// This soft-verified network status is what the project listing uses if the cache must be
		// rebuilt.
		preparePlantviewEnvironment(principal, networkMonitor.softVerifyAndGetNetworkStatus(principal.getAccountId()),
				serverMode, request);
		return principal;
	}

	/**
	 * Reading the passphrase consumes it from the session, so each rendered demo login allows one
	 * attempt. A wrong passphrase and a demo identity that cannot be created both end in the same
	 * demo-not-available error. Network monitoring is paused for the new account.
	 */
	private UserPrincipal applyDemoAuthentication(HttpServletRequest request) {
		DemoPassphraseHandler passphraseHandler = new DemoPassphraseHandler(request);
		if (passphraseHandler.authenticate()) {
			Optional<Identity> identityOpt = demoService.createIdentity(request);
			if (identityOpt.isPresent()) {
				UserPrincipal principal = buildUserPrincipal(identityOpt.get());
				networkMonitor.pause(principal.getAccountId(), localMessages.securityDemoAuthentication());
				return principal;
			}
		}
		throw new BadCredentialsException(localMessages.securityDemoNotAvailable());
	}

	private UserPrincipal applyAnonymousAuthentication(ServerMode serverMode, HttpServletRequest request, String rUuid) {
		// Requires a private request and a request mockUuid equal to the JVM system property of
		// the same name; when that property is unset the comparison is with null and fails.
		if (serverMode.isPrivate()) {
			String sUuid = System.getProperty("mockUuid");
			if (rUuid.equals(sUuid)) {

				// The edit flag of the mock identity comes from viinplan.anonymous.edit and
				// defaults to true when the configuration lacks it.
				UserPrincipal principal = buildUserPrincipal(new MockIdentity(
						localMessages.getMessage("lbl.identity.mock.username"),
						(localMessages.getMessage("lbl.identity.mock.company")),
						environmentConfiguration.getBoolean("viinplan.anonymous.edit", true)));

				networkMonitor.pause(principal.getAccountId(), localMessages.securityMockAuthentication());

				settingsService.handleUser(principal.getAccountId());
				return principal;
			}
		}
		throw new BadCredentialsException(localMessages.messageByCode(401001));
	}

	private UserPrincipal applyAuthentication(ServerMode serverMode, Authentication authentication,
			HttpServletRequest request) {
		UserPrincipal principal = null;
		// The cast holds because supports accepts only this token class; the local username and
		// password copies survive the erase.
		UsernamePasswordAuthenticationToken credentials = (UsernamePasswordAuthenticationToken) authentication;
		String username = credentials.getPrincipal().toString();
		String password = credentials.getCredentials().toString();
		credentials.eraseCredentials();

		// check if this identity already exists in the database, with a username match
		Identity storedIdentity = identityService.selectIdentityByUsername(username);

		// check for Internet and local identity validation
		NetworkStatus networkStatus = networkMonitor.verifyNetwork(username, password);

		/**
		 * Authentication succeed when user is online or all emergency statuses that
		 * grant access to offline identity/project checks
		 */
		if (!Objects.isNull(networkStatus)
				&& (networkStatus.isOnline() || networkStatus.isOfflineIdentity()
						|| networkStatus.isOfflineClientSession() || networkStatus.isOfflineCredentials()
						|| networkStatus.isOfflinePaused())) {
			// Every accepted status, offline ones included, still calls the identity API; a
			// ResourceAccessException, such as a refused connection, becomes a connection-required
			// credentials error.
			boolean forceLogin = PropertyUtil.parseBoolean(request.getParameter("force"));
			ResponseWrapper<Identity> apiResponse = null;
			try {
				apiResponse = identityApi.getIdentity(username, password, forceLogin);
			} catch (ResourceAccessException x) {
				logger.error(x.getMessage(), x);
				throw new BadCredentialsException(localMessages.securityRequiresConnection());
			}

			if (ResponeStatus.isOK(apiResponse)) {
				Identity remoteIdentity = apiResponse.getResponse();

				/***
				 * Check for accountId changes. If identity is deleted and re-created with the
				 * same username, detect it and reset previous partition key data
				 */
				if (storedIdentity != null && !storedIdentity.getAccountId().equals(remoteIdentity.getAccountId())) {
					// Example: a local row for user ann with account A and a remote reply for ann
					// with account B truncates everything stored under A before B is synchronized.
					logger.warn("Login with username '{}' that deleted and re-created. Resetting previous partition key data", storedIdentity.getUsername());
					identityService.truncateIdentity(storedIdentity.getAccountId());
				}

				/**
				 * Store the encoded password on the identity
				 */
				remoteIdentity.setPassword(securityEncoder.encode(password));
				principal = buildUserPrincipal(remoteIdentity);

				/**
				 * Setup Synchronized identity services
				 */
				identityService.synchronizeIdentity(apiResponse.getResponse());

			} else {
				// If the decoder returns instead of throwing, principal stays null and
				// authenticate raises its internal error.
				apiCodeDecoder.decodeException(apiResponse);
			}

		} else if (serverMode.isPrivate()) {
			// Reached only when the network status is null or has none of the accepted flags; with
			// no local row for the username, principal stays null.
			if (storedIdentity != null) {
				/**
				 * Locally stored identity: the credentials are valid when
				 * match with the local identity table
				 */
				if (!securityEncoder.matches(password, storedIdentity.getPassword())) {
					throw new BadCredentialsException(localMessages.msg_401_001());
				}

				/** Drop the password hash from the identity */
				storedIdentity.setPassword(null);

				// The checks run in a fixed order, so an identity that is company-expired while
				// isNotExpiredLock holds, and also account-expired, reports the license error.
				if (storedIdentity.isNotExpiredLock() && storedIdentity.isCompanyExpired()) {
					throw new UserLicenseExpiredException(localMessages.msg_401_101());
				}

				else if (storedIdentity.isAccountExpired()) {
					throw new AccountExpiredException(localMessages.msg_401_007());
				}

				else if (storedIdentity.isCredentialsExpired()) {
					throw new CredentialsExpiredException(localMessages.msg_401_013());
				}

				principal = buildUserPrincipal(storedIdentity);
				logger.info("Workspace is in offline mode");
			}

		} else {
			// A public request without an accepted network status cannot fall back to the local
			// identity table.
			throw new BadCredentialsException(localMessages.securityOnlineRequiresConnection());
		}
		return principal;
	}

	private void preparePlantviewEnvironment(UserPrincipal principal, NetworkStatus networkStatus,
			ServerMode serverMode, HttpServletRequest request) {
		// Outside online mode the license data is stored for the account, and any failure, errors
		// included, aborts the login with a generic message.
		if (serverMode.notOnlineMode()) {
			try {
				licenseHelper.store(principal.getAccountId());

			} catch (Throwable e) {
				logger.error("Store .auth error", e);
				throw new InternalAuthenticationServiceException(localMessages.somethingWentWrong());
			}
		}

		/**
		 * If coming from single signon, or with a saved request, make sure the
		 * project list is cached
		 */
		if (ssoTokenProvider.canProvide(request) || existsSavedRequest(request)) {
			// After a successful listing the cache is read again; a still missing list is only
			// logged and the login proceeds, while a listing error fails the login with a
			// connection-required message.
			List<ProjectMerged> projects = localProjectCache.getProjectsRaw(principal.getAccountId());
			if (projects == null) {
				logger.warn(
						"No valid project list was found for the user '{}'<{}>. A new project list will be now created",
						principal.getUsername(), principal.getAccountId());

				ProjectService.ProjectMergedResponse response = projectService.listProjectOwned(principal.identity(),
						networkStatus);
				if (response.hasError()) {
					logger.error("Project list creation ended with error: {}",
							localMessages.projectNetworkUnstableError());
					throw new BadCredentialsException(localMessages.securityRequiresConnection());
				}

				projects = localProjectCache.getProjectsRaw(principal.getAccountId());
				if (projects == null) {
					logger.error("Project raw list is empty");
				}
			}
		}
	}

	private boolean existsSavedRequest(HttpServletRequest request) {

		// getSession(false) never creates a session, so a request without one has no saved
		// request.
		HttpSession session = request.getSession(false);
		if (session != null) {
			// The attribute name is the key Spring Security's HttpSessionRequestCache uses by
			// default; values of other types are ignored.
			Object sessionObject = session.getAttribute("SPRING_SECURITY_SAVED_REQUEST");
			if (sessionObject != null && sessionObject instanceof SavedRequest) {

				String rootRequest = ServletUriComponentsBuilder.fromCurrentContextPath().path("/").build()
						.toString();

				String homeRequest = ServletUriComponentsBuilder.fromCurrentContextPath()
						.pathSegment("projects", "list_owned").build().toString();

				SavedRequest savedRequest = (SavedRequest) SavedRequest.class.cast(sessionObject);
				if (!savedRequest.getRedirectUrl().equals(rootRequest)
						&& !savedRequest.getRedirectUrl().startsWith(homeRequest)) {
					logger.info("Saved request {}", savedRequest.getRedirectUrl());
					return true;
				}
			}
		}
		return false;
	}

	private UserPrincipal buildUserPrincipal(Identity identity) {
		// Every principal is marked authenticated and carries the JSON summary, whichever login
		// path built it.
		UserPrincipal principal = new UserPrincipal(identity);
		principal.setAuthenticated(true);
		addJsonBuffer(principal);
		return principal;
	}

	/**
	 * The buffer holds username, accountId, profileId and a nested company object with companyId
	 * and companyName; a serialization failure aborts the login with the cause's message.
	 */
	private void addJsonBuffer(UserPrincipal userPrincipal) {
		Identity identity = userPrincipal.identity();
		Map<String, Object> rawBuffer = new HashMap<>();
		rawBuffer.put("username", identity.getUsername());
		rawBuffer.put("accountId", identity.getAccountId());
		rawBuffer.put("profileId", identity.getProfileId());
		Map<String, String> company = new HashMap<>();
		company.put("companyId", identity.getCompanyId());
		company.put("companyName", identity.getCompanyName());
		rawBuffer.put("company", company);

		String jsonBuffer = null;
		try {
			jsonBuffer = objectMapper.writeValueAsString(rawBuffer);
		} catch (JsonProcessingException e) {
			logger.error("Unable to serialize UserPrincipal", e);
			throw new InternalAuthenticationServiceException(ThrowableUtils.resolveCauseMessage(e),
					ThrowableUtils.resolveCause(e));
		}
		userPrincipal.setJsonBuffer(jsonBuffer);
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Exact class comparison, so subclasses of UsernamePasswordAuthenticationToken are not
		// accepted.
		return (authentication == UsernamePasswordAuthenticationToken.class);
	}

}
