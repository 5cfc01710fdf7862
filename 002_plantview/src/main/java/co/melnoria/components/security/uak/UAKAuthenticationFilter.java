package co.melnoria.components.security.uak;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request by its application key (UAK). A request without a key, or whose key
 * {@link #authenticate(String)} refuses, passes on unauthenticated and is then stopped by the
 * chain's authorization rules.
 */
public abstract class UAKAuthenticationFilter extends OncePerRequestFilter {

	protected final UAKProvider uakProvider;

	protected UAKAuthenticationFilter(UAKProvider uakProvider) {
		this.uakProvider = uakProvider;
	}

	/** The authentication for this key, empty when the key is not accepted. */
	protected abstract Optional<Authentication> authenticate(String uak);

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		Optional<String> uak = uakProvider.resolveUAK(request);
		if (uak.isPresent()) {
			Optional<Authentication> authentication = authenticate(uak.get());
			if (authentication.isPresent()) {
				SecurityContextHolder.getContext().setAuthentication(authentication.get());
			} else {
				logger.warn("Unaccepted application key from " + request.getRemoteAddr() + " on " + request.getRequestURI());
			}
		}
		filterChain.doFilter(request, response);
	}

}
