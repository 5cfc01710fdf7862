/*
 * Rewrites a string by scanning it once with a single regex that covers three variable forms,
 * replacing each match with its environment value. Lookup tries the exact name first, then any
 * variable whose name matches ignoring case.
 */
package co.melnoria.components.template;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands OS environment variables written as %NAME%, ${NAME} or $NAME; unknown variables are
 * left as written.
 */
public final class SystemEnvExpansion {

	/**
	 * The %NAME% form also allows parentheses, so a name like ProgramFiles(x86) matches. The other
	 * forms stop at the first character that is not a letter, digit or underscore, e.g. "$HOME/x"
	 * reads the name HOME.
	 */
	private static final Pattern VARIABLE = Pattern.compile("%([A-Za-z_][A-Za-z0-9_()]*)%|\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}|\\$([A-Za-z_][A-Za-z0-9_]*)");

	private SystemEnvExpansion() {
	}

	public static String expand(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// Only one of the three groups is set for a match, depending on which alternative
			// matched.
			String name = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
			String value = getenv(name);
			// quoteReplacement keeps $ and backslash in values literal. An unknown name writes the
			// original match back, e.g. %NOPE% stays %NOPE%.
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Windows variable names are case-insensitive.
	 */
	private static String getenv(String name) {
		String value = System.getenv(name);
		if (value == null) {
			for (var e : System.getenv().entrySet()) {
				if (e.getKey().equalsIgnoreCase(name)) {
					return e.getValue();
				}
			}
		}
		return value;
	}
}
