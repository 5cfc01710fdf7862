/*
 * Ignore patterns given to setIgnoreResources are checked in shouldNotFilter. For every other
 * request, doFilterInternal binds the request attributes and the locale to the thread, runs the
 * rest of the chain, and clears that state in a finally block, so the pooled thread carries
 * nothing into the next request.
 */
package co.melnoria.components.i18n.web.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.LocaleResolver;

/**
 * Binds the request and the locale chosen by the application's {@link LocaleResolver} (e.g. the
 * language cookie) to the request thread, so messages resolved before and outside the dispatcher servlet (security
 * filters, services) use the user's language. Ignored paths are passed through unchanged.
 */
public class LanguageAdapterFilter extends OncePerRequestFilter {

	@Autowired
	private LocaleResolver localeResolver;

	private List<AntPathRequestMatcher> ignoreMatchers = new ArrayList<>();

	private boolean threadContextInheritable = false;

	/**
	 * Each call adds to the existing matchers; the patterns are split on commas and not trimmed,
	 * so "/a, /b" keeps a space before "/b".
	 */
	public void setIgnoreResources(String delimitedString) {
		for (String pattern : StringUtils.delimitedListToStringArray(delimitedString, ",")) {
			ignoreMatchers.add(new AntPathRequestMatcher(pattern));
		}
	}

	/** When true, child threads started by the request thread inherit the locale. */
	public void setThreadContextInheritable(boolean threadContextInheritable) {
		this.threadContextInheritable = threadContextInheritable;
	}

	@Override
	protected boolean shouldNotFilterAsyncDispatch() {
		// Returning false makes the filter run again on async dispatches, so the thread that
		// resumes the request also gets the locale.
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
		ServletRequestAttributes attributes = new ServletRequestAttributes(request, response);
		// The same flag governs both holders, so when it is true the request attributes are
		// inherited as well.
		RequestContextHolder.setRequestAttributes(attributes, threadContextInheritable);
		Locale locale = localeResolver.resolveLocale(request);
		LocaleContextHolder.setLocale(locale, threadContextInheritable);
		try {
			filterChain.doFilter(request, response);
		} finally {
			LocaleContextHolder.resetLocaleContext();
			RequestContextHolder.resetRequestAttributes();
			// Marks the request as done, which runs the destruction callbacks of request-scoped
			// beans and updates the session attributes that were accessed.
			attributes.requestCompleted();
		}
	}

}
