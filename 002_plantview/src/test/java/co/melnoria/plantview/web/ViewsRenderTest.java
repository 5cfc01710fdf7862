/*
 * Renders each page view through a real embedded Tomcat and checks that every one answers with a
 * whole page. start boots the web app once per class on a free local port, keeps its root Spring
 * context, and lets the test call beans directly. request is the single HTTP path and carries a
 * cookie jar, so the SESSION from the anonymous sign-in persists; page and redirect add status and
 * layout checks on top of it. The steps must run in order: sign in, import a project by package,
 * then replace the session's principal through writerProject before the editing views.
 */
package co.melnoria.plantview.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.domain.MockIdentity;
import co.melnoria.plantview.local.components.exchange.PackageService;
import co.melnoria.plantview.local.components.service.ProjectPathService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.projects.data.movement.DataSet;
import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.domain.ProjectAccount;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.projects.domain.ProjectWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.session.ExpiringSession;
import org.springframework.session.SessionRepository;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Each page view rendered from its JSP by a real container: the web application served by an
 * embedded Tomcat from src/main/webapp with its own initializers, over its own in-memory database,
 * asked over HTTP as a user signed in anonymously.
 */
public class ViewsRenderTest {

	private static Tomcat tomcat;
	private static String app;
	private static WebApplicationContext root;
	/**
	 * Kept in insertion order and refreshed by name from every Set-Cookie. This is how the SESSION
	 * cookie set at sign-in goes out with every later request.
	 */
	private final Map<String, String> cookies = new LinkedHashMap<>();

	@BeforeClass
	public static void start() throws Exception {
		// Reading CENTRAL_PORT forces WebAppTestSupport's static initializer to run before Tomcat
		// boots. That initializer publishes the system properties the app reads and starts
		// CentralServerStub.
		int central = WebAppTestSupport.CENTRAL_PORT; // the launcher's settings and the central server's stand-in
		assertTrue(central > 0);
		// The datasource URL is swapped only while the app starts, so its contexts open their own
		// in-memory database named views. It is restored in finally for other contexts in the same
		// JVM.
		String url = System.getProperty("datasource.url");
		System.setProperty("datasource.url", "jdbc:hsqldb:mem:views;sql.syntax_mys=true");
		try {
			tomcat = new Tomcat();
			tomcat.setBaseDir(Files.createTempDirectory("views-tomcat").toString());
			// Port 0 lets the system pick a free port. The port actually bound is read back from
			// the connector after start.
			tomcat.setPort(0);
			tomcat.getConnector().setProperty("address", "127.0.0.1");
			Context context = tomcat.addWebapp("/app", new File("src/main/webapp").getAbsolutePath());
			WebResourceRoot resources = new StandardRoot(context);
			// Mounts target/classes as /WEB-INF/classes ahead of the webapp's own resources. This
			// lets the container load the app's compiled classes straight from the build output.
			resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
			context.setResources(resources);
			WebappLoader loader = new WebappLoader(ViewsRenderTest.class.getClassLoader());
			// The webapp loader takes classes from the test's class loader first. The beans
			// fetched from root are then of the same classes the test casts them to, such as
			// SessionRepository and ProjectService.
			loader.setDelegate(true);
			context.setLoader(loader);
			StandardJarScanFilter filter = new StandardJarScanFilter();
			// With the default pluggability scan off, jars are skipped for fragment and annotation
			// scanning unless the filter's own lists name them.
			filter.setDefaultPluggabilityScan(false);
			context.getJarScanner().setJarScanFilter(filter);
			tomcat.start();
			app = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/app";
			// Taken from the started servlet context, so the beans the test uses are the very ones
			// serving its HTTP requests.
			root = WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext());
		} finally {
			System.setProperty("datasource.url", url);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// Null when start failed before the server was built, and then there is nothing to stop.
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	/** Status, Location and body of a request, sending and keeping the session's cookies. */
	private String[] request(String method, String path, String contentType, byte[] body, String csrf) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(app + path).openConnection();
		// Redirects are not followed, so a 302 and its Location come back unchanged for redirect
		// to check.
		http.setInstanceFollowRedirects(false);
		http.setRequestMethod(method);
		// Each stored cookie is sent as a separate Cookie header.
		cookies.forEach((k, v) -> http.addRequestProperty("Cookie", k + "=" + v));
		if (csrf != null) {
			http.setRequestProperty("X-CSRF-TOKEN", csrf);
		}
		if (body != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", contentType);
			http.getOutputStream().write(body);
		}
		int status = http.getResponseCode();
		List<String> set = http.getHeaderFields().get("Set-Cookie");
		for (String c : set == null ? new ArrayList<String>() : set) {
			// Keeps only the name=value part before the first semicolon and drops attributes. For
			// example, "SESSION=abc; Path=/app; HttpOnly" stores SESSION -> abc.
			String pair = c.split(";")[0];
			cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Answers of 400 and above are read from the error stream. Either stream can be null when
		// there is no body, which leaves the body empty.
		try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
			if (in != null) {
				in.transferTo(out);
			}
		}
		String location = http.getHeaderField("Location");
		return new String[] { String.valueOf(status), location == null ? null : location.replaceFirst("^(https?://[^/]+)?/app", "").replaceFirst(";jsessionid=[^?]*", ""), out.toString("UTF-8") };
	}

	private static String hidden(String page, String name) {
		// Matches an element whose value or content attribute comes right after the name, as a
		// hidden input or meta tag writes it. For example, name="_csrf" value="t1" yields t1. If
		// nothing matches, the test fails and shows the whole page.
		Matcher m = Pattern.compile("name=\"" + name + "\" (?:value|content)=\"([^\"]+)\"").matcher(page);
		assertTrue(name + " in " + page, m.find());
		return m.group(1);
	}

	/** Asks for a page view and checks that it answers 200 with the whole page rendered. */
	private String page(String path, boolean layout) throws Exception {
		String[] answer = request("GET", path, null, null, null);
		assertEquals(path + " -> " + answer[1] + "\n" + answer[2], "200", answer[0]);
		// A rendered error or a JSP compile failure can still arrive with status 200. The body is
		// therefore also searched for exception text.
		assertFalse(path + "\n" + answer[2], answer[2].contains("Exception") || answer[2].contains("org.apache.jasper"));
		if (layout) {
			// For full pages, the body must link the app stylesheet and end with </html>, which
			// shows the layout was rendered to its end. Fragments pass false and skip this check.
			assertTrue(path + "\n" + answer[2], answer[2].contains("/app/css/plantview.css") && answer[2].trim().endsWith("</html>"));
		}
		return answer[2];
	}

	/** A view its controller leaves for a redirect here: the redirect it answers. */
	private String redirect(String method, String path, String csrf) throws Exception {
		// A POST sends an empty form body so the request carries a Content-Type and length; a GET
		// sends no body.
		String[] answer = request(method, path, "application/x-www-form-urlencoded", method.equals("POST") ? new byte[0] : null, csrf);
		assertEquals(path + "\n" + answer[2], "302", answer[0]);
		return answer[1];
	}

	/**
	 * Turns alternating key and value arguments into an ordered map. For example, row("id", 1,
	 * "name", "x") gives {id=1, name=x}. An odd count fails on the missing last value.
	 */
	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			row.put((String) kv[i], kv[i + 1]);
		}
		return row;
	}

	/**
	 * Puts a writer holding the roles to create and edit projects in place of the session's principal, and a
	 * project of its company on a local folder holding an image; returns the project id.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String writerProject(String csrf) throws Exception {
		String accountId = "acc-" + UUID.randomUUID(), projectId = "p-" + UUID.randomUUID();
		Identity identity = new Identity();
		identity.setAccountId(accountId);
		identity.setUsername("user-" + accountId);
		identity.setCompanyId("co-" + accountId);
		identity.setCompanyName("company");
		identity.setProfileId("");
		for (String role : new String[] { "ROLE_READER", UserPrincipal.ROLE_SHOW_CONTROLS, "ROLE_CREATE_PROJECT", UserPrincipal.ROLE_SCAN_MODULE }) {
			identity.addAuthority(role);
		}
		UserPrincipal principal = new UserPrincipal(identity);
		principal.setAuthenticated(true);
		// Writes the security context straight into the stored session, under the key
		// HttpSessionSecurityContextRepository reads. The next request on the same SESSION cookie
		// then runs as this writer. The session must already exist, which the sign-in at the start
		// of the test ensures.
		SessionRepository sessions = root.getBean(SessionRepository.class);
		ExpiringSession session = (ExpiringSession) sessions.getSession(cookies.get("SESSION"));
		session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, new SecurityContextImpl());
		((SecurityContextImpl) session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).setAuthentication(principal);
		sessions.save(session);
		root.getBean(NetworkMonitor.class).pause(accountId, "test");

		ProjectCompany company = new ProjectCompany();
		company.setId(identity.getCompanyId());
		company.setName("company");
		company.setEnabled(true);
		ProjectAccount account = new ProjectAccount();
		account.setId(accountId);
		account.setUsername(identity.getUsername());
		account.setCompanyId(company.getId());
		account.setCompany(company);
		// The writer entry has the edit, analyze and publish flags set that the editing views
		// below require of the account.
		ProjectWriter writer = new ProjectWriter();
		writer.setProjectId(projectId);
		writer.setAccountId(accountId);
		writer.setAccount(account);
		writer.setEditComplete(true);
		writer.setAnalyze(true);
		writer.setAnalyzeComplete(true);
		writer.setPublishActive(true);
		ProjectOwned project = new ProjectOwned();
		project.setId(projectId);
		project.setName("name-" + projectId);
		project.setFolder(projectId);
		project.setFolderPath(projectId);
		project.setOwnerId(company.getId());
		project.setCreatorId(accountId);
		project.setCreateDate(new Date());
		project.setCheckinDate(new Date());
		project.setOwner(company);
		project.setWriters(Collections.singletonList(writer));
		project.setShares(Collections.emptyList());
		// Synchronized as a local project of this account, owned by the account's company.
		root.getBean(ProjectService.class).synchronizeLocalProject(accountId, project);
		Path base = Files.createTempDirectory("views-writer");
		// A blank 4x3 PNG at <base>/<projectId>/photos/a.png. With the project path set to base,
		// the project's folder resolves to a directory holding an image.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", Files.createDirectories(base.resolve(projectId).resolve("photos")).resolve("a.png").toFile());
		root.getBean(ProjectPathService.class).setupProjectPath(accountId, projectId, base.toString());
		// The owned list must now name the project, which confirms the replaced principal is in
		// effect for this session.
		assertTrue(page("/projects/list_owned", true).contains(project.getName()));
		return projectId;
	}

	@Test
	public void eachPageViewRendersForARequestItsControllerAnswers() throws Exception {
		// The login page carries the CSRF token and mockUuid. Posting them to /auth/login signs
		// the session in anonymously and redirects to the owned list.
		String login = page("/login", true);
		String form = "_csrf=" + hidden(login, "_csrf") + "&mockUuid=" + hidden(login, "mockUuid");
		assertEquals("/projects/list_owned", request("POST", "/auth/login", "application/x-www-form-urlencoded", form.getBytes(), null)[1]);
		String list = page("/projects/list_owned", true);
		// Taken from a page rendered after sign-in and sent as X-CSRF-TOKEN on every later POST.
		String csrf = hidden(list, "_csrf");

		// a project with a folder, an image and a panorama, imported from a package as a user does
		String id = UUID.randomUUID().toString();
		Path base = Files.createTempDirectory("views");
		// The files lie at <base>/site/<bucket folder>/<name>.<ext>, matching the project folder
		// site and the element rows below.
		Files.createDirectories(base.resolve("site/img"));
		Files.createDirectories(base.resolve("site/pano"));
		Files.write(base.resolve("site/img/plan.jpg"), new byte[] { (byte) 0xFF, (byte) 0xD8, 0 });
		Files.write(base.resolve("site/pano/hall.jpg"), new byte[] { 1, 2, 3 });
		// The project has folder f1 holding n1, which points at img/z1, and n2, which points at
		// pano/p1. These bucket and element hashes reappear in the zoomify, panorama and slider
		// paths.
		DataSet data = new DataSet();
		data.setProjectId(id);
		data.put(DataType.PROJECT, Arrays.asList(row("id", id, "name", "Views " + id, "folder", "site", "folder_path", "site",
				"owner_id", "", "creator_id", "", "create_date", System.currentTimeMillis(), "description_auto_open", false,
				"backup_auto", false, "backup_auto_keep_data", false, "scan_link", false)));
		data.put(DataType.BUCKET, Arrays.asList(row("hash", "img", "folder", "img", "type", "MIME"), row("hash", "pano", "folder", "pano", "type", "MIME")));
		data.put(DataType.BUCKET_ELEMENT, Arrays.asList(
				row("bucket_hash", "img", "hash", "z1", "name", "plan", "ext", "jpg", "mime_type", "image/jpeg", "size", 3, "checksum", "c1", "exif", "{}"),
				row("bucket_hash", "pano", "hash", "p1", "name", "hall", "ext", "jpg", "mime_type", "plantview/epano", "size", 3, "checksum", "c2", "exif", "{}",
						"cubic", "{\"size\":1024,\"tileSize\":512}", "dimension_width", 4096, "dimension_height", 2048)));
		data.put(DataType.PROJECT_ELEMENT, Arrays.asList(row("uuid", "f1", "parent_uuid", null, "name", "Folder", "bucket_hash", null, "bucket_element_hash", null),
				row("uuid", "n1", "parent_uuid", "f1", "name", "Plan", "bucket_hash", "img", "bucket_element_hash", "z1"),
				row("uuid", "n2", "parent_uuid", "f1", "name", "Hall", "bucket_hash", "pano", "bucket_element_hash", "p1")));
		byte[] proj = root.getBean(PackageService.class).buildPackage(id, data.write());
		ByteArrayOutputStream multipart = new ByteArrayOutputStream();
		// A hand-built multipart body with boundary b that carries the package in the field data.
		// The import answers JSON, and code 0 marks success.
		multipart.write("--b\r\nContent-Disposition: form-data; name=\"data\"; filename=\"site.proj\"\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes());
		multipart.write(proj);
		multipart.write("\r\n--b--\r\n".getBytes());
		String[] imported = request("POST", "/projects/exchange", "multipart/form-data; boundary=b", multipart.toByteArray(), csrf);
		assertTrue(imported[2], imported[2].contains("\"code\":0"));
		// Points the imported project's folder at base for MockIdentity.ACCOUNT_ID, so site
		// resolves to the files written above.
		root.getBean(ProjectPathService.class).setupProjectPath(MockIdentity.ACCOUNT_ID, id, base.toString());
		assertTrue(page("/projects/list_owned", true).contains("Views " + id));

		page("/player/" + id, true);
		page("/editor/" + id + "/elements", true);
		page("/editor/" + id + "/hotspots", true);
		page("/zoomify/" + id + "/img/z1", true);
		page("/panorama/" + id + "/pano/p1", true);
		// The slider takes its origin and a URL-encoded JSON payload as query parameters.
		page("/slider/" + id + "/img/z1?origin=REPO&originPayload=" + URLEncoder.encode("{\"mimeGroups\":[\"images\"]}", "UTF-8"), true);
		// ROOT/log is the folderlog that WebAppTestSupport publishes. The text reader must show
		// the line written to this file.
		Files.write(Files.createDirectories(WebAppTestSupport.ROOT.resolve("log")).resolve("viinplan.log"), "a line\n".getBytes());
		assertTrue(page("/textreader/plantview-log", true).contains("a line"));
		// These two answer fragments rather than full pages, so the layout check is skipped.
		page("/ajax/controller/projects/downloadall", false);
		assertTrue(page("/modalLogin", false).contains("/app/auth/login"));

		// the editing views, as a writer of a project of its company (the session's principal replaced)
		String writerProject = writerProject(csrf);
		page("/editor/" + writerProject + "/description", true);
		page("/projects/cleaner/" + writerProject, true);
		String analyzer = redirect("POST", "/analyzer/" + writerProject, csrf);
		// The analyzer answers a redirect to /analyzer/<project>/<segment>. The final segment, for
		// example "/abc", is reused to build the storage console path below.
		assertTrue(analyzer, analyzer.startsWith("/analyzer/" + writerProject + "/"));
		page(analyzer, true);
		for (String converter : new String[] { "recap-converter", "e57pvz-compressor" }) {
			String console = redirect("POST", "/" + converter + "/" + writerProject, csrf);
			assertTrue(console, console.startsWith("/" + converter + "/" + writerProject + "/"));
			page(console, true);
		}
		// the storage console in the advanced storage mode; the managers and the project editor need the
		// central server, which an offline session doesn't reach
		String[] settings = request("POST", "/ajax/controller/settings", "application/json", "{\"storage\":\"ADVANCED\"}".getBytes(), csrf);
		assertEquals(settings[2], "200", settings[0]);
		page("/storage/console/" + writerProject + analyzer.substring(analyzer.lastIndexOf('/')), true);
		assertEquals("/errors/errorAccessDenied", redirect("GET", "/storage/upload/" + writerProject, null));
		assertEquals("/errors/errorAccessDenied", redirect("GET", "/storage/download/" + writerProject, null));
		assertEquals("/projects/list_owned", redirect("GET", "/projects/editor/" + writerProject, null));
		assertEquals("/projects/list_owned", redirect("GET", "/projects/editor/create", null));
	}
}
