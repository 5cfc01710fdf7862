/*
 * Resolves a file's media type from its extension using a table read once from the classpath when
 * the class loads. An extension missing from the table falls back to the platform probe, and
 * anything still unknown gets application/octet-stream. getMediaType only reads the shared map
 * after class initialisation, so concurrent lookups share it without further setup.
 */
package co.melnoria.plantview.local.web.server.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;

/**
 * Media type of a file from its extension, after the JavaBeans Activation Framework table that
 * Spring ships ({@code org/springframework/mail/javamail/mime.types}); then the platform's guess;
 * else application/octet-stream.
 */
public final class ActivationMediaTypeFactory {

	private static final Logger logger = LoggerFactory.getLogger(ActivationMediaTypeFactory.class);

	private static final String MIME_TYPES_PATH = "/org/springframework/mail/javamail/mime.types";

	/**
	 * Filled once during class initialisation. It stays empty when the resource is missing or
	 * unreadable, and then every lookup goes on to Files.probeContentType.
	 */
	private static final Map<String, MediaType> TYPES = loadTypes();

	private ActivationMediaTypeFactory() {
	}

	private static Map<String, MediaType> loadTypes() {
		Map<String, MediaType> types = new HashMap<>();
		try (InputStream in = ActivationMediaTypeFactory.class.getResourceAsStream(MIME_TYPES_PATH)) {
			if (in == null) {
				logger.warn("{} not found on the classpath", MIME_TYPES_PATH);
				return types;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
			String line;
			while ((line = reader.readLine()) != null) {
				// Splits on runs of whitespace: the first token is the type, the rest are its
				// extensions. A blank line splits into one empty token and a type with no
				// extensions has one token, so the length check skips both, along with comment
				// lines.
				String[] tokens = line.trim().split("\\s+");
				if (tokens.length < 2 || tokens[0].startsWith("#")) {
					continue;
				}
				MediaType type = MediaType.parseMediaType(tokens[0]);
				for (int i = 1; i < tokens.length; i++) {
					// Keys are lower-cased so lookups ignore case. When an extension is listed
					// under two types, putIfAbsent keeps the first one in the file.
					types.putIfAbsent(tokens[i].toLowerCase(Locale.ROOT), type);
				}
			}
		} catch (IOException e) {
			logger.error("Unable to read " + MIME_TYPES_PATH, e);
		}
		return types;
	}

	public static MediaType getMediaType(Path path) {
		// The extension is the text after the last dot, so Report.PDF gives PDF, which is then
		// looked up as pdf. A name without a dot gives null and goes straight to probing.
		String extension = StringUtils.getFilenameExtension(path.getFileName().toString());
		MediaType type = extension == null ? null : TYPES.get(extension.toLowerCase(Locale.ROOT));
		if (type != null) {
			return type;
		}
		// The probe's answer depends on the platform and may be null. An I/O error or an
		// unparsable probed type is logged at debug level and ends in the octet-stream default.
		try {
			String probed = Files.probeContentType(path);
			if (probed != null) {
				return MediaType.parseMediaType(probed);
			}
		} catch (IOException | RuntimeException e) {
			logger.debug("Content type of {} not determined: {}", path, e.toString());
		}
		return MediaType.APPLICATION_OCTET_STREAM;
	}

}
