package co.melnoria.plantview.stub.central;

import co.melnoria.plantview.stub.central.StubSettings.Account;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the central REST server that the workspace's api.client classes call: sign-in and
 * licence (/poll, /identity), the online worker (/online/*), projects (/projects/*), companies'
 * paths, storage (/storage/*), releases, auditing and system parameters. It listens on 127.0.0.1,
 * checks preemptive HTTP Basic against its own accounts on every path but the system parameters,
 * keeps one workspace per account and answers in the ResponseBase/ResponseWrapper JSON envelope,
 * with a JSON body carrying a numeric code on 400/401/403. Its sign-in and licence answers stand in
 * for a licence service and always refuse with 401101 (company licence expired) or 401103 (no
 * licence): it grants no licence.
 *
 * <pre>
 * java -jar stubs/central-server/target/central-server-stub.jar [--port 18090] [--data central-data] [--base /central/api]
 * </pre>
 * or the system properties central.port, central.data, central.base; port 0 takes a free port.
 */
public final class CentralServerStub {

	private static final Logger logger = LoggerFactory.getLogger(CentralServerStub.class);

	public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String DEFAULT_BASE = "/central/api";

	private interface Handler {
		Object handle(Call call) throws IOException;
	}

	private static final class Route {
		final String method;
		final Pattern pattern;
		final boolean auth;
		final Handler handler;

		Route(String method, String regex, boolean auth, Handler handler) {
			this.method = method;
			this.pattern = Pattern.compile(regex);
			this.auth = auth;
			this.handler = handler;
		}
	}

	private static final class Call {
		Matcher path;
		Map<String, String> query = new HashMap<>();
		byte[] body;
		String contentType;
		String workspaceId;
		Account account;

		String group(int i) {
			return path.group(i);
		}

		JsonNode json() throws IOException {
			JsonNode node = body.length == 0 ? null : mapper.readTree(body);
			if (node == null) {
				throw new ApiError(400, 400000, "A JSON body is required");
			}
			return node;
		}

		Map<String, Multipart.Part> multipart() {
			return Multipart.parse(contentType, body);
		}
	}

	/** A reply sent as raw bytes instead of the JSON envelope. */
	private static final class Raw {
		final byte[] bytes;

		Raw(byte[] bytes) {
			this.bytes = bytes;
		}
	}

	static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.setTimeZone(TimeZone.getDefault())
			.setDateFormat(new SimpleDateFormat(DATE_PATTERN));

	private static HttpServer server;
	private static ExecutorService executor;

	private final StubSettings settings;
	private final CentralApi api;
	private final List<Route> routes = new ArrayList<>();

	private CentralServerStub(Path folder) throws IOException {
		Files.createDirectories(folder);
		settings = new StubSettings(folder);
		api = new CentralApi(mapper, settings, folder);
		routes();
	}

	static String formatDate(Date date) {
		return new SimpleDateFormat(DATE_PATTERN).format(date);
	}

	private void route(String method, String regex, Handler handler) {
		routes.add(new Route(method, regex, true, handler));
	}

	private void routes() {
		route("GET", "/poll", c -> {
			api.checkWorkspace(c.account, c.workspaceId, false);
			throw api.licenceRefusal(c.account);
		});
		route("POST", "/identity", c -> {
			api.checkWorkspace(c.account, c.workspaceId, Boolean.parseBoolean(c.query.get("force")));
			throw api.licenceRefusal(c.account);
		});
		route("POST", "/identity/obsolete_ids", c -> api.obsoleteAccountIds(c.json()));
		route("GET", "/online/config", c -> api.onlineConfig());
		route("POST", "/online/obsolete_ids", c -> api.obsoleteCompanyIds(c.json()));
		route("POST", "/online/used-space/([^/]+)", c -> {
			api.usedSpace(c.group(1), c.json());
			return null;
		});
		route("POST", "/online/metadata-retention", c -> api.metadataRetention(c.json()));
		route("GET", "/projects/list_owned", c -> api.listOwned(c.account));
		route("POST", "/projects/client_match", c -> api.clientMatch(c.account, c.json()));
		route("GET", "/projects/download/([^/]+)", c -> new Raw(api.download(c.account, c.group(1))));
		route("POST", "/projects/upload/([^/]+)", c -> api.upload(c.account, c.group(1), c.multipart()));
		route("GET", "/projects/editor-checks", c -> api.editorChecks(c.account, c.query.get("projectId")));
		route("GET", "/projects/owned/([^/]+)", c -> api.projectOwned(c.account, c.group(1)));
		route("PUT", "/projects/editor", c -> api.createProject(c.account, c.json()));
		route("POST", "/projects/editor", c -> api.updateProject(c.account, c.json()));
		route("DELETE", "/projects/editor/([^/]+)", c -> api.deleteProject(c.account, c.group(1)));
		route("POST", "/projects/cross-server-connection", c -> api.crossServerConnection(c.account, c.multipart()));
		route("POST", "/companies/paths/multi", c -> api.companyPaths(c.account, c.json()));
		route("GET", "/storage/elements/([^/]+)", c -> api.storageElements(c.account, c.group(1)));
		route("GET", "/storage/settings/([^/]+)/([^/]+)", c -> api.storageSettings(c.account, c.group(1), c.group(2)));
		route("POST", "/storage/store", c -> api.store(c.account, c.json()));
		route("POST", "/storage/retrieve", c -> {
			api.retrieve(c.account, c.json());
			return null;
		});
		route("POST", "/storage/clean", c -> {
			api.clean(c.account, c.json());
			return null;
		});
		route("POST", "/storage/can/store/extended", c -> api.canStore(c.account, c.json()));
		route("POST", "/storage/can/retrieve/extended", c -> api.canRetrieve(c.account, c.json()));
		route("GET", "/releases/check/([^/]+)", c -> api.releaseCheck(c.group(1)));
		routes.add(new Route("GET", "/system/parameters/urls", false, c -> api.systemParameters()));
		route("POST", "/auditing/(login|mvc)", c -> {
			api.audit(c.account, c.group(1), null, c.json());
			return null;
		});
		route("POST", "/auditing/(analyzer|analyzer/element|recap-converter|recap-converter/element|e57pvz|e57pvz/element"
				+ "|storage|storage/element|cleaner|downall)/(start|end)", c -> {
					api.audit(c.account, c.group(1), c.group(2), c.json());
					return null;
				});
	}

	private Account authenticate(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
			String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			Account account = colon < 0 ? null : settings.account(decoded.substring(0, colon));
			if (account != null && account.password.equals(decoded.substring(colon + 1))) {
				return account;
			}
		}
		throw new ApiError(401, 401001, "Bad credentials");
	}

	private void serve(HttpExchange exchange, String base) throws IOException {
		int status = 200;
		byte[] body;
		String contentType = "application/json;charset=UTF-8";
		try {
			Call call = new Call();
			call.body = exchange.getRequestBody().readAllBytes();
			call.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String path = exchange.getRequestURI().getPath().substring(base.length());
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					call.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			call.workspaceId = exchange.getRequestHeaders().getFirst("workspace-id");
			Route found = null;
			boolean pathKnown = false;
			for (Route route : routes) {
				Matcher m = route.pattern.matcher(path);
				if (m.matches()) {
					pathKnown = true;
					if (route.method.equals(exchange.getRequestMethod())) {
						found = route;
						call.path = m;
						break;
					}
				}
			}
			if (found == null) {
				throw pathKnown ? new ApiError(405, 400000, "Method not allowed") : new ApiError(404, 400000, "No such endpoint: " + path);
			}
			if (found.auth) {
				call.account = authenticate(exchange);
				if (!path.equals("/poll") && !path.equals("/identity")) {
					api.checkWorkspace(call.account, call.workspaceId, false);
				}
			}
			Object result = found.handler.handle(call);
			if (result instanceof Raw) {
				body = ((Raw) result).bytes;
				contentType = "application/octet-stream";
			} else {
				ObjectNode envelope = mapper.createObjectNode();
				envelope.put("status", 200);
				envelope.put("code", 0);
				if (result != null) {
					envelope.set("response", mapper.valueToTree(result));
				}
				body = mapper.writeValueAsBytes(envelope);
			}
		} catch (ApiError e) {
			status = e.status;
			body = error(e.status, e.code, e.getMessage());
		} catch (Exception e) {
			logger.error(exchange.getRequestMethod() + " " + exchange.getRequestURI(), e);
			status = 500;
			body = error(500, 500000, String.valueOf(e.getMessage()));
		}
		logger.debug("{} {} -> {}", exchange.getRequestMethod(), exchange.getRequestURI(), status);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] error(int status, int code, String message) throws IOException {
		ObjectNode error = mapper.createObjectNode();
		error.put("status", status);
		error.put("code", code);
		error.put("message", message);
		return mapper.writeValueAsBytes(error);
	}

	/** Starts the stand-in on 127.0.0.1 at the default base path; returns the bound port. */
	public static int start(int port, Path folder) throws IOException {
		return start(port, folder, DEFAULT_BASE);
	}

	public static synchronized int start(int port, Path folder, String base) throws IOException {
		if (server != null) {
			throw new IllegalStateException("The central server stand-in is already running");
		}
		String contextPath = base == null || base.equals("/") ? "" : base.replaceAll("/+$", "");
		CentralServerStub stub = new CentralServerStub(folder);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(contextPath.isEmpty() ? "/" : contextPath, exchange -> stub.serve(exchange, contextPath));
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.start();
		server = http;
		int bound = http.getAddress().getPort();
		logger.info("Central server stand-in at http://127.0.0.1:{}{}, data folder {}", bound, contextPath, folder.toAbsolutePath());
		return bound;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			executor = null;
		}
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		int port = Integer.parseInt(options.getOrDefault("port", System.getProperty("central.port", "18090")));
		Path folder = Paths.get(options.getOrDefault("data", System.getProperty("central.data", "central-data")));
		String base = options.getOrDefault("base", System.getProperty("central.base", DEFAULT_BASE));
		Runtime.getRuntime().addShutdownHook(new Thread(CentralServerStub::stop));
		start(port, folder, base);
	}
}
