package co.melnoria.plantview.stub.central;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the central server stand-in: reads a multipart/form-data request body (the project
 * upload and the cross-server connection) into its named parts.
 */
final class Multipart {

	static final class Part {
		final String filename;
		final byte[] content;
		final Charset charset;

		Part(String filename, byte[] content, Charset charset) {
			this.filename = filename;
			this.content = content;
			this.charset = charset;
		}

		String text() {
			return new String(content, charset);
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");

	private Multipart() {
	}

	static Map<String, Part> parse(String contentType, byte[] body) {
		Matcher b = contentType == null ? null : BOUNDARY.matcher(contentType);
		if (b == null || !b.find()) {
			throw new ApiError(400, 400000, "Multipart request expected");
		}
		byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new HashMap<>();
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				throw new ApiError(400, 400000, "Malformed multipart body");
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			Matcher name = NAME.matcher(headers);
			if (name.find()) {
				Matcher filename = FILENAME.matcher(headers);
				Matcher charset = CHARSET.matcher(headers);
				// the content ends with the CRLF that precedes the next delimiter
				parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null,
						Arrays.copyOfRange(body, headerEnd + 4, next - 2),
						charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
