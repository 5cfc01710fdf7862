/*
 * Renders the login page and routes the post-login landing. login maps the optional query flags to
 * one alert message. In demo mode it then manages the demo passphrase and Spring Security's
 * last-exception attributes, and otherwise fills the model for the regular login page. The private
 * helpers read, move or clear those exception attributes in the session and the request, and never
 * create a session.
 */
package co.melnoria.plantview.local.web.controller.security;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.config.api.RestServiceConfig;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.DemoPassphraseHandler;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@WebController
public class AuthenticationController {

	/**
	 * View names returned by login: the regular page, or the demo page when demo mode is on.
	 */
	final static String DEFAULT_LOGIN_PAGE = "login";
	final static String DEMO_LOGIN_PAGE = "login_demo";

	@Autowired
	private LocalMessages localMessages;

	@Autowired
	private RestServiceConfig restServiceConfig;

	@Autowired
	private ServerModeInfoService modeInfoService;

	@GetMapping("login")
	public String login(
			Map<String, Object> model,
			final HttpServletRequest request,
			final HttpServletResponse response,
			// Object, not String: the String trimmer of GlobalBindingInitializer turns a valueless flag
			// ("/login?loggedOut") into null.
			@RequestParam(required = false) Object loggedOut,
			@RequestParam(required = false) Object expired,
			@RequestParam(required = false) Object invalidToken,
			@RequestParam(required = false) String clientSession
	) {
		String page = DEFAULT_LOGIN_PAGE;
		// tells the client where to authenticate again
		response.addHeader("REQUIRES_AUTHENTICATION", ServletUriComponentsBuilder.fromCurrentContextPath().path("/login").build().toString());
		// Later checks overwrite earlier ones, so the precedence is clientSession over
		// invalidToken over expired over loggedOut. For example, "?loggedOut&expired" shows only
		// the session-expired info message.
		AlertTag.AlertMessage loginMessage = null;
		if (loggedOut != null) {
			loginMessage = new AlertTag.AlertMessage(AlertTag.AlertMessage.Type.success, localMessages.securityLogout());
		}
		if (expired != null) {
			loginMessage = new AlertTag.AlertMessage(AlertTag.AlertMessage.Type.info, localMessages.securitySessionExpired());
		}
		if (invalidToken != null) {
			loginMessage = new AlertTag.AlertMessage(AlertTag.AlertMessage.Type.warning, localMessages.securityInvalidCSRFToken());
			// Any stored security exception is cleared from both the session and the request along
			// with this message.
			removeSpringSecurityException(request);
		}
		if (clientSession != null) {
			loginMessage = AlertTag.AlertMessageFactory.warning(localMessages.msg_400_402());
			removeSpringSecurityException(request);
		}
		if (loginMessage != null) {
			model.put("loginMessage", loginMessage);
		}
		if (modeInfoService.isDemoMode()) {
			DemoPassphraseHandler passphraseHandler = new DemoPassphraseHandler(request);
			// When there is a message or a recorded security exception, the exception moves from
			// the session into the request, so it is available for this render only, and the demo
			// passphrase is dropped.
			if (loginMessage != null || existsSpringSecurityException(request)) {
				moveSpringSecurityExceptionFromSessionToRequest(request);
				passphraseHandler.remove();
			} else {
				// Without a message or exception, an existing session passphrase yields a
				// demo-not-available warning and is removed; when none is present, a new one is
				// stored.
				Optional<String> passphrase = passphraseHandler.readSession();
				if (passphrase.isPresent()) {
					loginMessage = AlertTag.AlertMessageFactory.warning(localMessages.securityDemoNotAvailable());
					model.put("loginMessage", loginMessage);
					passphraseHandler.remove();
				} else {
					passphraseHandler.store();
				}
			}
			page = DEMO_LOGIN_PAGE;
		} else {
			// The regular page gets the encoded context root URL, a fresh random UUID and the REST
			// configuration.
			model.put("returnTo", ServletUriComponentsBuilder.fromCurrentContextPath().build().encode().toString());
			model.put("mockUuid", UUID.randomUUID().toString());
			// The same UUID is also written to a JVM-wide system property, which each login page
			// render overwrites.
			System.setProperty("mockUuid", (String) model.get("mockUuid"));
			model.put("restServiceConfig", restServiceConfig);
		}
		return page;
	}

	@GetMapping("auth/login")
	public String authLogin(Map<String, Object> model, final RedirectAttributes redirectAttributes, final HttpServletRequest request) {
		// Only online mode with an account id in the security context leads to the owned projects
		// list; every other case goes back to the login page.
		if (!modeInfoService.isOnlineMode() || UserPrincipal.securityContextAccountId() == null) {
			return "redirect:/login";
		}
		return "redirect:/projects/list_owned";
	}

	private void moveSpringSecurityExceptionFromSessionToRequest(HttpServletRequest request) {
		// getSession(false) avoids creating a session just to look for attributes. Both values are
		// copied to the request, possibly as null, before being removed from the session.
		HttpSession session = request.getSession(false);
		if (session != null) {
			request.setAttribute("SPRING_SECURITY_LAST_EXCEPTION", session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION"));
			request.setAttribute("SPRING_SECURITY_403_EXCEPTION", session.getAttribute("SPRING_SECURITY_403_EXCEPTION"));
			session.removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
			session.removeAttribute("SPRING_SECURITY_403_EXCEPTION");
		}
	}

	/**
	 * The session is cleared only if one exists, but the request attributes are always removed.
	 */
	private void removeSpringSecurityException(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
			session.removeAttribute("SPRING_SECURITY_403_EXCEPTION");
		}
		request.removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
		request.removeAttribute("SPRING_SECURITY_403_EXCEPTION");
	}

	private boolean existsSpringSecurityException(HttpServletRequest request) {
		boolean exists = false;
		HttpSession session = request.getSession(false);
		if (session != null) {
			// Session attributes are checked first; the request is consulted only when the session
			// is absent or holds neither exception.
			exists = session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION") != null || session.getAttribute("SPRING_SECURITY_403_EXCEPTION") != null;
		}
		if (!exists) {
			exists = request.getAttribute("SPRING_SECURITY_LAST_EXCEPTION") != null || request.getAttribute("SPRING_SECURITY_403_EXCEPTION") != null;
		}
		return exists;
	}

}
