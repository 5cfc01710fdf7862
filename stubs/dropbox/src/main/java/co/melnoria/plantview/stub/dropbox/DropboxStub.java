package co.melnoria.plantview.stub.dropbox;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Stand-in for the Dropbox API v2 over a local folder: the calls that DropboxStorageManager and
 * DropboxProjectStorageManager make through the Dropbox SDK (files/list_folder, list_folder/continue, upload,
 * upload_session/start, append_v2, finish, download), on one loopback port serving as both API and content host.
 * Every call needs "Authorization: Bearer &lt;token&gt;"; another token is refused with invalid_access_token.
 * Point the storage's Dropbox settings at it with apiHost=127.0.0.1:&lt;port&gt; and scheme=http.
 *
 * <pre>
 * java -jar stubs/dropbox/target/dropbox-stub.jar [--port 18091] [--root dropbox-data] [--token stub-token]
 * </pre>
 */
public final class DropboxStub {

	private static final ObjectMapper mapper = new ObjectMapper();

	private final Path root;
	private final String token;
	private final Map<String, Path> sessions = new ConcurrentHashMap<>();
	private HttpServer server;

	/** An API error: the HTTP status, the summary and the error union of the answer. */
	private static final class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final JsonNode error;

		ApiError(int status, String summary, JsonNode error) {
			super(summary);
			this.status = status;
			this.error = error;
		}
	}

	public DropboxStub(Path root, String token) {
		this.root = root.toAbsolutePath().normalize();
		this.token = token;
	}

	/** Starts on 127.0.0.1 (port 0 takes a free one) and returns the port. */
	public int start(int port) throws IOException {
		Files.createDirectories(root);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/2/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 18091;
		String folder = "dropbox-data";
		String token = "stub-token";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--root": folder = args[i + 1]; break;
			case "--token": token = args[i + 1]; break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		DropboxStub stub = new DropboxStub(Paths.get(folder), token);
		System.out.println("Dropbox stand-in on 127.0.0.1:" + stub.start(port) + " over " + stub.root);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (InputStream body = exchange.getRequestBody()) {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.equals("Bearer " + token)) {
				throw new ApiError(401, "invalid_access_token/", tag("invalid_access_token"));
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new ApiError(400, "POST only", null);
			}
			String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
			switch (exchange.getRequestURI().getPath()) {
			case "/2/files/list_folder":
				// Only the path field is read and options such as recursive are ignored, so this
				// lists direct children only, whereas Dropbox with recursive=true also returns
				// every descendant.
				json(exchange, listFolder(mapper.readTree(body).path("path").asText("")));
				break;
			case "/2/files/list_folder/continue":
				// The cursor is just the listed path, and continue always answers with no entries,
				// so files added or changed after the first listing never show up here, unlike
				// Dropbox, whose cursor reports later changes.
				json(exchange, listResult(mapper.createArrayNode(), mapper.readTree(body).path("cursor").asText()));
				break;
			case "/2/files/upload": {
				Path file = resolve(mapper.readTree(arg).path("path").asText());
				Files.createDirectories(file.getParent());
				// The mode in Dropbox-API-Arg is ignored and an existing file is always replaced,
				// whereas Dropbox's default add mode does not overwrite a different file already
				// at that path.
				Files.copy(body, file, StandardCopyOption.REPLACE_EXISTING);
				json(exchange, metadata(file));
				break;
			}
			case "/2/files/upload_session/start": {
				Path part = Files.createTempFile("dropbox-session", ".part");
				Files.copy(body, part, StandardCopyOption.REPLACE_EXISTING);
				String id = UUID.randomUUID().toString();
				sessions.put(id, part);
				json(exchange, mapper.createObjectNode().put("session_id", id));
				break;
			}
			case "/2/files/upload_session/append_v2":
				append(mapper.readTree(arg).path("cursor"), body, false);
				json(exchange, null);
				break;
			case "/2/files/upload_session/finish": {
				JsonNode a = mapper.readTree(arg);
				Path part = append(a.path("cursor"), body, true);
				Path file = resolve(a.path("commit").path("path").asText());
				Files.createDirectories(file.getParent());
				// The commit's mode and client_modified are ignored here as well, so the assembled
				// file always replaces whatever is at the path.
				Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
				sessions.remove(a.path("cursor").path("session_id").asText());
				json(exchange, metadata(file));
				break;
			}
			case "/2/files/download":
				download(exchange, resolve(mapper.readTree(arg).path("path").asText()));
				break;
			default:
				throw new ApiError(400, "Unknown API function: " + exchange.getRequestURI().getPath(), null);
			}
		} catch (ApiError e) {
			byte[] out = e.error == null ? e.getMessage().getBytes(StandardCharsets.UTF_8)
					: mapper.writeValueAsBytes(mapper.createObjectNode().put("error_summary", e.getMessage()).set("error", e.error));
			exchange.getResponseHeaders().set("Content-Type", e.error == null ? "text/plain" : "application/json");
			exchange.sendResponseHeaders(e.status, out.length);
			exchange.getResponseBody().write(out);
		} catch (IOException | RuntimeException e) {
			byte[] out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, out.length);
			exchange.getResponseBody().write(out);
		} finally {
			exchange.close();
		}
	}

	private ObjectNode listFolder(String path) throws IOException, ApiError {
		Path folder = resolve(path);
		if (!Files.exists(folder)) {
			throw lookupError(409, "path/not_found/", "path", "not_found");
		}
		if (!Files.isDirectory(folder)) {
			throw lookupError(409, "path/not_folder/", "path", "not_folder");
		}
		ArrayNode entries = mapper.createArrayNode();
		try (Stream<Path> children = Files.list(folder)) {
			for (Path child : (Iterable<Path>) children.sorted()::iterator) {
				entries.add(metadata(child));
			}
		}
		return listResult(entries, path);
	}

	private static ObjectNode listResult(ArrayNode entries, String cursor) {
		ObjectNode result = mapper.createObjectNode();
		result.set("entries", entries);
		return result.put("cursor", cursor).put("has_more", false);
	}

	/** Appends to the session; a lookup error is wrapped in lookup_failed for finish, bare for append_v2. */
	private Path append(JsonNode cursor, InputStream body, boolean finish) throws IOException, ApiError {
		Path part = sessions.get(cursor.path("session_id").asText());
		ObjectNode lookup = part == null ? tag("not_found")
				: Files.size(part) != cursor.path("offset").asLong() ? tag("incorrect_offset").put("correct_offset", Files.size(part)) : null;
		if (lookup != null) {
			String summary = lookup.path(".tag").asText() + "/";
			if (!finish) {
				throw new ApiError(409, summary, lookup);
			}
			ObjectNode error = tag("lookup_failed");
			error.set("lookup_failed", lookup);
			throw new ApiError(409, "lookup_failed/" + summary, error);
		}
		try (OutputStream out = Files.newOutputStream(part, StandardOpenOption.APPEND)) {
			body.transferTo(out);
		}
		return part;
	}

	private void download(HttpExchange exchange, Path file) throws IOException, ApiError {
		if (!Files.isRegularFile(file)) {
			throw lookupError(409, Files.isDirectory(file) ? "path/not_file/" : "path/not_found/", "path",
					Files.isDirectory(file) ? "not_file" : "not_found");
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("Dropbox-API-Result", mapper.writeValueAsString(metadata(file)));
		exchange.sendResponseHeaders(200, Files.size(file));
		Files.copy(file, exchange.getResponseBody());
	}

	/** The local file of a Dropbox path ("" or "/" the root); a path leaving the root is malformed. */
	private Path resolve(String path) throws ApiError {
		// Names are looked up on the local file system, so on a case-sensitive disk paths that
		// differ only in case are different files, whereas Dropbox paths are case-insensitive.
		Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!p.startsWith(root)) {
			throw lookupError(409, "path/malformed_path/", "path", "malformed_path");
		}
		return p;
	}

	private ObjectNode metadata(Path p) throws IOException {
		String display = "/" + root.relativize(p).toString().replace('\\', '/');
		// The id is derived from the path, so it changes when a file is moved, unlike a Dropbox
		// id, which stays with the file.
		ObjectNode m = tag(Files.isDirectory(p) ? "folder" : "file").put("name", p.getFileName().toString())
				.put("id", "id:" + Integer.toHexString(display.hashCode())).put("path_lower", display.toLowerCase()).put("path_display", display);
		if (!Files.isDirectory(p)) {
			// client_modified is the local modification time rather than a value the uploader
			// supplied, as Dropbox would report it.
			Instant modified = Files.getLastModifiedTime(p).toInstant().truncatedTo(ChronoUnit.SECONDS);
			m.put("client_modified", modified.toString()).put("server_modified", modified.toString())
					.put("rev", String.format("%016x", Files.getLastModifiedTime(p).toMillis())).put("size", Files.size(p));
		}
		return m;
	}

	private static ObjectNode tag(String tag) {
		return mapper.createObjectNode().put(".tag", tag);
	}

	private static ApiError lookupError(int status, String summary, String field, String lookup) {
		ObjectNode error = tag(field);
		error.set(field, tag(lookup));
		return new ApiError(status, summary, error);
	}

	private static void json(HttpExchange exchange, JsonNode node) throws IOException {
		byte[] out = node == null ? "null".getBytes(StandardCharsets.UTF_8) : mapper.writeValueAsBytes(node);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
	}
}
