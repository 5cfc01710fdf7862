package co.melnoria.components.security.sso;

import co.melnoria.components.security.sso.AbstractSSOTokenAjaxController.Auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

/**
 * Signs in a request that carries a sign-on token: the token's credentials go through the
 * authentication manager like a form login.
 */
public class SSOTokenAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

	private SSOTokenProvider ssoTokenProvider;

	public SSOTokenAuthenticationFilter() {
		super("/auth/sso");
		setRequiresAuthenticationRequestMatcher(request -> ssoTokenProvider != null && ssoTokenProvider.canProvide(request));
	}

	public void setSSOTokenProvider(SSOTokenProvider ssoTokenProvider) {
		this.ssoTokenProvider = ssoTokenProvider;
	}

	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
		Auth auth = ssoTokenProvider.redeem(request)
				.orElseThrow(() -> new BadCredentialsException("Invalid or expired sign-on token"));
		UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(auth.getUsername(), auth.getPassword());
		token.setDetails(authenticationDetailsSource.buildDetails(request));
		return getAuthenticationManager().authenticate(token);
	}

}
