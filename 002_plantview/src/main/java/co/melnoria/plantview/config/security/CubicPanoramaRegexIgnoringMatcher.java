package co.melnoria.plantview.config.security;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;

/** 
 * Matches cubic panorama requests with four path segments after /ajax/panorama,
 * except those whose last segment is 'configure', so that they bypass security.
 */

public class CubicPanoramaRegexIgnoringMatcher implements RequestMatcher {


/**
 * Matches /ajax/panorama/a/b/c/d but not /ajax/panorama/a/b/c/configure. Paths with more or fewer
 * segments do not match.
 */
private static	final 	Pattern 		PATTERN = Pattern.compile("^/ajax/panorama/[^/]+/[^/]+/[^/]+/(?!configure$)[^/]+$");


@Override
public 		boolean matches(HttpServletRequest request) {
	// Only the servlet path is tested, so path info and the query string play no part.
	String    path = request.getServletPath();
return PATTERN.matcher(path).matches();
}

}
