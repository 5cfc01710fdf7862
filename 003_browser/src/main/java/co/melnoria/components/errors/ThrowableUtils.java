/*
 * Walks a throwable's getCause chain to find its innermost cause or the first cause of a given
 * type, and turns a chain into log text: the full chain, a short print of the innermost cause, or
 * the whole stack trace. Every walk stops on a null cause or on a throwable that returns itself as
 * its cause.
 */
package co.melnoria.components.errors;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers to walk a throwable's cause chain and print it for logs and messages.
 */
public final class ThrowableUtils {

	private ThrowableUtils() {
	}

	/**
	 * The innermost cause of the chain (the throwable itself when it has no cause).
	 */
	public static Throwable resolveCause(Throwable t) {
		if (t == null) {
			return null;
		}
		Throwable cause = t;
		while (cause.getCause() != null && cause.getCause() != cause) {
			// Example: an IOException caused by a SocketException that has no cause yields the
			// SocketException.
			cause = cause.getCause();
		}
		return cause;
	}

	public static String resolveCauseMessage(Throwable t) {
		Throwable cause = resolveCause(t);
		return cause == null ? null : cause.getMessage();
	}

	/**
	 * The innermost cause's message or, when it has none, its short print.
	 */
	public static String resolveCauseMessageOrPrint(Throwable t) {
		String message = resolveCauseMessage(t);
		// A cause with a null message falls back to the short print, giving "NullPointerException:
		// null"; a null t gives "null" this way too.
		return message != null ? message : prettyPrintShort(resolveCause(t));
	}

	public static <T extends Throwable> T findInstanceOfCause(Throwable t, Class<T> type) {
		// Tests t itself first, so a throwable already of the type is returned as is.
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
		}
		return null;
	}

	public static boolean isInstanceOfCause(Throwable t, Class<? extends Throwable> type) {
		return findInstanceOfCause(t, type) != null;
	}

	public static boolean isNotInstanceOfCause(Throwable t, Class<? extends Throwable> type) {
		return !isInstanceOfCause(t, type);
	}

	/**
	 * Each throwable of the chain as "Class: message", joined by " <- ".
	 */
	public static String prettyPrint(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			if (sb.length() > 0) {
				sb.append(" <- ");
			}
			sb.append(c.getClass().getName()).append(": ").append(c.getMessage());
		}
		return sb.toString();
	}

	public static String prettyPrintShort(Throwable t) {
		return prettyPrintShort(t, true);
	}

	/**
	 * The innermost cause as "SimpleName: message", or only its message when withClassName is false.
	 */
	public static String prettyPrintShort(Throwable t, boolean withClassName) {
		Throwable cause = resolveCause(t);
		if (cause == null) {
			return "null";
		}
		return withClassName ? cause.getClass().getSimpleName() + ": " + cause.getMessage() : String.valueOf(cause.getMessage());
	}

	public static String stackTrace2String(Throwable t) {
		StringWriter sw = new StringWriter();
		// t must not be null here, unlike in the other helpers, which answer null or "null" for
		// it.
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
