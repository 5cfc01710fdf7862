/*
 * Treats a request as touch when its User-Agent header contains any word from a fixed device list.
 * A missing header means not touch.
 */
package co.melnoria.components.web.util;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;

public final class UserAgentParser {

	/**
	 * find, not matches, so a word anywhere in the header counts. Matching is case-sensitive, e.g.
	 * "mobi" does not match.
	 */
	private static final Pattern TOUCH = Pattern.compile("Mobi|Android|iPad|iPhone|iPod|Tablet|Silk|Kindle|Windows Phone|Touch");

	private UserAgentParser() {
	}

	/** True when the request's User-Agent names a phone, tablet or touch device. */
	public static boolean isTouch(HttpServletRequest request) {
		String userAgent = request.getHeader(HttpHeaders.USER_AGENT);
		return userAgent != null && TOUCH.matcher(userAgent).find();
	}

}
