/*
 * Builds the filename* parameter by URL-encoding the name as UTF-8.
 */
package co.melnoria.components.web.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlUtils {

	private UrlUtils() {
	}

	/**
	 * The Content-Disposition file name parameter for any characters (RFC 5987), e.g.
	 * {@code filename*=UTF-8''caf%C3%A9.png}.
	 */
	public static String contentFileNameUTF8(String fileName) {
		try {
			// URLEncoder writes a space as +, and the replace turns that into %20, e.g. "a b.png"
			// gives a%20b.png. A literal + in the name was already encoded as %2B, so the replace
			// does not touch it.
			return "filename*=UTF-8''" + URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always present on the Java platform, so this branch is not reached.
			throw new IllegalStateException(e);
		}
	}

}
