package co.melnoria.components.security.sso;

import co.melnoria.components.security.sso.AbstractSSOTokenAjaxController.Auth;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.StringUtils;

/**
 * Issues single-use sign-on tokens for the credentials of a signed-in user and redeems them on
 * the sign-on URL ({@code <processingUrl>?token=...}). A token is valid once, for
 * {@link #TOKEN_VALIDITY_MILLIS} milliseconds.
 */
public class SSOTokenProvider {

	public static final String TOKEN_PARAMETER = "token";
	public static final long TOKEN_VALIDITY_MILLIS = 60_000L;

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Issued> tokens = new ConcurrentHashMap<>();
	private final String processingUrl;
	private final AntPathRequestMatcher matcher;

	private static final class Issued {
		final Auth auth;
		final long expiresAt;

		Issued(Auth auth, long expiresAt) {
			this.auth = auth;
			this.expiresAt = expiresAt;
		}
	}

	public SSOTokenProvider(String processingUrl) {
		this.processingUrl = processingUrl;
		this.matcher = new AntPathRequestMatcher(processingUrl);
	}

	public String getProcessingUrl() {
		return processingUrl;
	}

	/** True for a sign-on request: the processing URL with a token. */
	public boolean canProvide(HttpServletRequest request) {
		return matcher.matches(request) && StringUtils.hasText(request.getParameter(TOKEN_PARAMETER));
	}

	public String createToken(Auth auth) {
		long now = System.currentTimeMillis();
		tokens.values().removeIf(issued -> issued.expiresAt < now);
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		tokens.put(token, new Issued(auth, now + TOKEN_VALIDITY_MILLIS));
		return token;
	}

	/** The credentials of a known, unexpired token; the token is spent either way. */
	public Optional<Auth> redeem(String token) {
		if (token == null) {
			return Optional.empty();
		}
		Issued issued = tokens.remove(token);
		if (issued == null || issued.expiresAt < System.currentTimeMillis()) {
			return Optional.empty();
		}
		return Optional.of(issued.auth);
	}

	public Optional<Auth> redeem(HttpServletRequest request) {
		return redeem(request.getParameter(TOKEN_PARAMETER));
	}

}
