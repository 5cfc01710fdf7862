/*
 * Builds a 200 OK download response whose body is the UTF-8 bytes of a message, or of a full stack
 * trace written through a StringWriter. The content length is set from the byte count.
 */
package co.melnoria.components.web.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Answers a file download that failed with a plain-text file {@value #FILE_NAME} holding the
 * error, so the user receives the reason in place of the expected file.
 */
public final class ResponseEntityError {

	public static final String FILE_NAME = "error.txt";

	private ResponseEntityError() {
	}

	public static ResponseEntity<byte[]> toFile(String message) {
		// String.valueOf turns a null message into the text "null" instead of failing.
		byte[] body = String.valueOf(message).getBytes(StandardCharsets.UTF_8);
		return ResponseEntity.ok()
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + FILE_NAME)
				.contentType(new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8))
				.contentLength(body.length)
				.body(body);
	}

	public static ResponseEntity<byte[]> stackTraceToFile(Throwable error) {
		StringWriter writer = new StringWriter();
		// The trace includes causes and suppressed exceptions, since printStackTrace writes them.
		error.printStackTrace(new PrintWriter(writer));
		return toFile(writer.toString());
	}

}
