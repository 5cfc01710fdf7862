package co.melnoria.components.security.sso;

import co.melnoria.components.rest.ResponseWrapper;

import java.io.Serializable;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Hands the signed-in UI a single-use sign-on URL ({@code POST /ajax/controller/sso/token}) that
 * signs the same user in from another client. Subclasses supply the user's credentials.
 */
@RequestMapping("/ajax/controller/sso")
public abstract class AbstractSSOTokenAjaxController {

	public static final class Auth implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String username;
		private final String password;

		private Auth(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public static Auth of(String username, String password) {
			return new Auth(username, password);
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}

		@Override
		public String toString() {
			return "Auth [username=" + username + "]";
		}

	}

	@Autowired
	protected SSOTokenProvider ssoTokenProvider;

	/** The credentials of the user of this request, empty when there are none. */
	protected abstract Optional<Auth> resolveAuthentication(HttpServletRequest servletRequest);

	@ResponseBody
	@PostMapping("token")
	public ResponseWrapper<String> token(HttpServletRequest request) {
		Optional<Auth> auth = resolveAuthentication(request);
		if (!auth.isPresent()) {
			return ResponseWrapper.wrapKo(401, "Unauthorized");
		}
		String token = ssoTokenProvider.createToken(auth.get());
		return ResponseWrapper.wrapOk(ServletUriComponentsBuilder.fromContextPath(request)
				.path(ssoTokenProvider.getProcessingUrl())
				.queryParam(SSOTokenProvider.TOKEN_PARAMETER, token)
				.build().toUriString());
	}

}
