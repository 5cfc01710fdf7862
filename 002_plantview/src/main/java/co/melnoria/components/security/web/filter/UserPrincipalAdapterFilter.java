package co.melnoria.components.security.web.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Runs after the security filter chain and exposes the principal of an authenticated
 * (non-anonymous) user as the request attribute {@value #USER_PRINCIPAL}, for views and handlers.
 */
public class UserPrincipalAdapterFilter extends OncePerRequestFilter {

	public static final String USER_PRINCIPAL = "userPrincipal";

	private List<AntPathRequestMatcher> ignoreMatchers = new ArrayList<>();

	public void setIgnoreResources(String delimitedString) {
		for (String pattern : StringUtils.delimitedListToStringArray(delimitedString, ",")) {
			ignoreMatchers.add(new AntPathRequestMatcher(pattern));
		}
	}

	@Override
	protected boolean shouldNotFilterAsyncDispatch() {
		return false;
	}

	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		for (AntPathRequestMatcher matcher : ignoreMatchers) {
			if (matcher.matches(request)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && authentication.isAuthenticated() && !(authentication instanceof AnonymousAuthenticationToken)) {
			request.setAttribute(USER_PRINCIPAL, authentication.getPrincipal());
		}
		filterChain.doFilter(request, response);
	}

}
