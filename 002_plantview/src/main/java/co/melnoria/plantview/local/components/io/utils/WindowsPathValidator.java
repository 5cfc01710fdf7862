/*
 * Validates a folder path typed by the user and returns a Result holding a flag and a refusal
 * message. validate first checks for emptiness and length, then strips the root form it
 * recognises. It splits what remains on either slash and tests each name in turn, stopping at the
 * first failure.
 */
package co.melnoria.plantview.local.components.io.utils;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks that a folder path typed by the user is an absolute path Windows can create: a drive
 * ({@code C:\}) or UNC ({@code \\server\share}) root (on other hosts also {@code /}), no reserved
 * characters, no reserved device names, no name ending in a dot or space, at most 260 characters.
 */
public final class WindowsPathValidator {

	public static final int MAX_PATH = 260;

	private static final Pattern DRIVE = Pattern.compile("^[A-Za-z]:[\\\\/].*");
	private static final Pattern UNC = Pattern.compile("^[\\\\/]{2}[^\\\\/]+[\\\\/][^\\\\/]+.*");
	private static final Pattern RESERVED_CHARS = Pattern.compile("[<>:\"|?*\\x00-\\x1F]");
	private static final Pattern RESERVED_NAMES = Pattern.compile("^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?$");

	private WindowsPathValidator() {}

	public static Result validate(String path) {
		if (path == null || path.trim().isEmpty()) {
			return Result.refused("empty path");
		}
		// The limit applies to the whole string, root included.
		if (path.length() > MAX_PATH) {
			return Result.refused("path longer than " + MAX_PATH + " characters");
		}
		String rest;
		if (DRIVE.matcher(path).matches()) {
			// Dropping three characters removes "C:\" together with the drive colon, which would
			// otherwise be caught as a reserved character; "C:\a\b" leaves "a\b".
			rest = path.substring(3);
		} else if (UNC.matcher(path).matches()) {
			// Only the two leading slashes are dropped, so the server and share names are checked
			// like any other name.
			rest = path.substring(2);
		} else if (File.separatorChar == '/' && path.startsWith("/")) {
			rest = path.substring(1);
		} else {
			return Result.refused("not an absolute path");
		}
		for (String name : rest.split("[\\\\/]")) {
			// Empty names come from doubled or trailing separators and are skipped.
			if (name.isEmpty()) {
				continue;
			}
			if (RESERVED_CHARS.matcher(name).find()) {
				return Result.refused("reserved character in '" + name + "'");
			}
			// Upper-casing with the root locale makes the check case-blind, so "con.txt" is
			// refused just like "CON.TXT".
			if (RESERVED_NAMES.matcher(name.toUpperCase(Locale.ROOT)).matches()) {
				return Result.refused("reserved name '" + name + "'");
			}
			if (name.endsWith(".") || name.endsWith(" ")) {
				// "." and ".." are let through even though they end with a dot.
				if (!name.equals(".") && !name.equals("..")) {
					return Result.refused("name ending with a dot or space '" + name + "'");
				}
			}
		}
		return Result.VALID;
	}

	public static final class Result {
		/**
		 * Shared success instance; its message is null.
		 */
		static final Result VALID = new Result(true, null);

		private final boolean valid;
		private final String message;

		private Result(boolean valid, String message) {
			this.valid = valid;
			this.message = message;
		}

		static Result refused(String message) {
			return new Result(false, message);
		}

		public boolean isValid() {
			return valid;
		}

		public String getMessage() {
			return message;
		}
	}
}
