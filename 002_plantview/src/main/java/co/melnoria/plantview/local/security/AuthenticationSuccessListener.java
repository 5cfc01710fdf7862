/*
 * On each successful authentication whose token is a UserPrincipal, stamps the identity with the
 * current time and persists it through IdentityService, then adjusts UI settings for the account.
 * The UI step reads the ServerMode from ServerModeContextHolder and the request from
 * RequestContextHolder, so both must be bound to the calling thread when the event is published.
 * Touch devices get touch settings whatever the mode; other clients get desktop settings only in
 * online mode.
 */
package co.melnoria.plantview.local.security;

import co.melnoria.components.time.TimeUtils;
import co.melnoria.components.web.util.UserAgentParser;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.components.service.SettingsService;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class AuthenticationSuccessListener {

	@Autowired
	private IdentityService securityService;

	@Autowired
	private SettingsService settingsService;

	@EventListener
	public void onApplicationEvent(AuthenticationSuccessEvent event) {
		// Other Authentication types are ignored entirely: no timestamp and no UI changes.
		if (event.getAuthentication() instanceof UserPrincipal) {
			UserPrincipal userPrincipal = (UserPrincipal) UserPrincipal.class.cast(event.getAuthentication());
			handleLastAuthentication(userPrincipal);
			configureUi(userPrincipal);
		}
	}

	private void handleLastAuthentication(UserPrincipal userPrincipal) {
		// The timestamp is set on the identity before the update call, so the update receives it.
		userPrincipal.identity().setLastAuthTimestamp(TimeUtils.now());
		securityService.updateLastAuthentication(userPrincipal.identity());
	}

	private void configureUi(UserPrincipal userPrincipal) {
		ServerMode serverMode = ServerModeContextHolder.getServerMode();
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
				.getRequest();

		if (UserAgentParser.isTouch(request)) {
			userPrincipal.setTouchScreen(true);
			settingsService.handleTouch(userPrincipal.getAccountId());

		} else if (serverMode.isOnlineMode()) {
			settingsService.handleOnlineDesktop(userPrincipal.getAccountId());
		}
	}
}
