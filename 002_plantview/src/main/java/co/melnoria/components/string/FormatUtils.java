package co.melnoria.components.string;

import java.net.URI;
import java.util.Locale;

/**
 * Small text helpers for log lines and views.
 */
public final class FormatUtils {

	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

	private FormatUtils() {
	}

	/**
	 * Binary units with one decimal, e.g. "0B", "512B", "1.5KB", "2.0GB".
	 */
	public static String bytesToSize(long bytes) {
		if (bytes < 1024) {
			return bytes + UNITS[0];
		}
		int unit = (int) (Math.log(bytes) / Math.log(1024));
		unit = Math.min(unit, UNITS.length - 1);
		return String.format(Locale.US, "%.1f%s", bytes / Math.pow(1024, unit), UNITS[unit]);
	}

	/**
	 * value as a percentage of total in brackets, e.g. "(12.50%)"; empty when total is not positive.
	 */
	public static String formatPercentage(long total, long value, int decimals) {
		if (total <= 0) {
			return "";
		}
		return String.format(Locale.US, "(%." + decimals + "f%%)", value * 100d / total);
	}

	/**
	 * Time to the next bot run, e.g. "45 min" or "2 h 05 min".
	 */
	public static String formatBotNextSchedule(long millis) {
		long minutes = Math.max(0, millis) / 60000L;
		return minutes < 60 ? minutes + " min" : String.format(Locale.US, "%d h %02d min", minutes / 60, minutes % 60);
	}

	/**
	 * Plural ending plus the following space for "project{}and": "s " when count differs from 1,
	 * else " ".
	 */
	public static String plural(long count) {
		return count == 1 ? " " : "s ";
	}

	/**
	 * Ending of words in -y: "y" for one, "ies" otherwise.
	 */
	public static String pluralies(long count) {
		return count == 1 ? "y" : "ies";
	}

	public static String removeSuffix(String text, String suffix) {
		return text != null && suffix != null && text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
	}

	/**
	 * Turns absolute links to this application (contextUrl, e.g. "http://localhost:8080/app") into
	 * links from the server root ("/app/..."), so stored text keeps working when host or port change.
	 */
	public static String removeContextFromURL(String contextUrl, String text) {
		if (text == null || contextUrl == null || contextUrl.isEmpty()) {
			return text;
		}
		String path = URI.create(contextUrl).getRawPath();
		return text.replace(contextUrl, path == null ? "" : path);
	}
}
