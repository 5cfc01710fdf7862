/*
 * End-to-end tests of the launcher. Each test builds a temporary run folder and starts
 * LauncherTestMain in a separate JVM with the root, port and browser properties. The test then
 * watches ports and files, and drives the tray menu by writing an item label into the click file.
 * Helpers wait up to 60 seconds for a condition, and they stand in for a user's browser with a
 * script that records each address it is given.
 */
package co.melnoria.plantview.local.boot.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import co.melnoria.plantview.local.boot.embedserver.WarLocationStrategy.WarLocation;
import co.melnoria.plantview.local.boot.embedserver.impl.DefaultWarLocationStrategy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the launcher in its own JVM over a run folder holding the built app.war.
 */
public class LauncherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Path root;

	@Before
	public void prepareRunFolder() throws Exception {
		root = folder.getRoot().toPath();
		Files.createDirectories(root.resolve("war"));
		// The war comes from the sibling module's build output, so the tests need that module
		// built first and must run from this module's folder.
		Files.copy(Paths.get("../002_plantview/target/app.war"), root.resolve("war/app.war"));
	}

	private Process launch(String... properties) throws Exception {
		return launch(new java.util.HashMap<>(), properties);
	}

	private Process launch(java.util.Map<String, String> environment, String... properties) throws Exception {
		// The child uses this JVM's java binary and class path. Browser auto-opening is off, and
		// the click file is placed under the run root.
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"),
				"-Dviinplan.rootpath=" + root, "-Dbrowser.autoopen=false",
				"-Dclick=" + root.resolve("click")));
		// Extra -D properties must come before the main class name, or the child would read them
		// as program arguments.
		command.addAll(Arrays.asList(properties));
		command.add(LauncherTestMain.class.getName());
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment().putAll(environment);
		// Child output goes to its own log under target; nanoTime keeps the names of parallel or
		// repeated launches apart.
		return builder.redirectErrorStream(true)
				.redirectOutput(Paths.get("target", "launcher-" + System.nanoTime() + ".log").toFile()).start();
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port. The socket is closed at once, so the
		// launcher can bind the port itself.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception x) {
			return false;
		}
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		// 600 tries at 100 ms allow about 60 seconds. The final assert checks once more, so the
		// test fails if time runs out.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private void click(String label) throws Exception {
		Files.write(root.resolve("click"), label.getBytes("UTF-8"));
		// LauncherTestMain deletes the file once it has read the label, so the file disappearing
		// means the click was picked up.
		waitFor(() -> !Files.exists(root.resolve("click")));
	}

	/**
	 * The browser: a script that writes the address it is given.
	 */
	private Path browser() throws Exception {
		Path browser = root.resolve("browser.sh");
		Files.write(browser, ("#!/bin/sh\necho \"$1\" >> " + root.resolve("opened.txt") + "\n").getBytes("UTF-8"));
		browser.toFile().setExecutable(true);
		return browser;
	}

	@Test
	public void startServesDatabaseAndApp_openShowsIt_andExitStopsBothAndFreesTheLock() throws Exception {
		int dbPort = freePort(), webPort = freePort();
		Process launcher = launch("-Ddatasource.port=" + dbPort, "-Dwebserver.port=" + webPort, "-Dbrowser.path=" + browser());
		Path appFile = root.resolve("metadata/default_database/run/.app");
		// The .app file is waited for together with the web port, because each alone does not show
		// that startup has finished.
		waitFor(() -> Files.exists(appFile) && listening(webPort));

		assertEquals("http://localhost:" + webPort + "/app", new String(Files.readAllBytes(appFile), "UTF-8"));
		assertEquals(200, status("http://localhost:" + webPort + "/app/health"));
		assertEquals(200, status("http://localhost:" + webPort + "/app/login"));
		// A datasource.url property overrides the default HSQLDB server address on the chosen
		// port. Any row in the Flyway history table shows that migrations ran.
		try (Connection connection = DriverManager.getConnection(System.getProperty("datasource.url", "jdbc:hsqldb:hsql://localhost:" + dbPort + "/plantview"), "SA", "");
				ResultSet migrations = connection.createStatement().executeQuery("SELECT COUNT(*) FROM \"flyway_schema_history\"")) {
			migrations.next();
			assertTrue(migrations.getInt(1) > 0);
		}
		// The war must have been unpacked into war/app for the WEB-INF folder to exist.
		assertTrue(Files.isDirectory(root.resolve("war/app/WEB-INF")));
		signInAnonymouslyAndRenderViews("http://localhost:" + webPort + "/app");

		click("Open");
		waitFor(() -> Files.exists(root.resolve("opened.txt")));
		// The browser script appends one line per call, so this exact content proves a single open
		// with the app address.
		assertEquals("http://localhost:" + webPort + "/app\n", new String(Files.readAllBytes(root.resolve("opened.txt")), "UTF-8"));

		// The click file is written directly rather than through click(), because this item ends
		// the child and the process exit is awaited instead.
		Files.write(root.resolve("click"), "Exit".getBytes("UTF-8"));
		assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, launcher.exitValue());
		assertFalse(listening(dbPort));
		assertFalse(listening(webPort));
		assertFalse(Files.exists(appFile));
		File pid = root.resolve("metadata/default_database/run/.pid").toFile();
		// If the pid file is still there, getting a lock on it shows that the exited launcher no
		// longer holds one.
		if (pid.exists()) {
			try (FileChannel channel = FileChannel.open(pid.toPath(), StandardOpenOption.WRITE);
					FileLock lock = channel.tryLock()) {
				assertTrue(lock != null);
			}
		}
	}

	private static String body(HttpURLConnection http) throws Exception {
		// Error responses (status 400 and above) carry their page on the error stream, so both
		// kinds can be read as text.
		try (java.io.InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static String hidden(String page, String name) {
		// Takes the value of a hidden form field from the page. If the field is missing, the
		// assert message names it.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"" + name + "\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(name, m.find());
		return m.group(1);
	}

	/**
	 * As a new user in a browser: the login page, the anonymous sign-in, the project list, and
	 * the error views, each rendered from its JSP.
	 */
	private static void signInAnonymouslyAndRenderViews(String app) throws Exception {
		// A default cookie manager carries the session cookie from the login page into the POST
		// and the later requests. It is cleared at the end so other code in this JVM is not
		// affected.
		java.net.CookieHandler.setDefault(new java.net.CookieManager());
		String login = body((HttpURLConnection) new URL(app + "/login").openConnection());
		HttpURLConnection post = (HttpURLConnection) new URL(app + "/auth/login").openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setInstanceFollowRedirects(true);
		// The form posts the CSRF token and the mockUuid value taken from the login page.
		post.getOutputStream().write(("_csrf=" + hidden(login, "_csrf") + "&mockUuid=" + hidden(login, "mockUuid")).getBytes("UTF-8"));
		String projects = body(post);
		// After redirects, the connection's URL is the page where sign-in landed.
		assertEquals(app + "/projects/list_owned", post.getURL().toString());
		assertTrue(projects, projects.contains("/app/css/plantview.css") && projects.contains("/app/auth/logout"));
		for (String view : new String[] { "error", "error404", "error500", "errorNetwork", "errorAccessDenied", "errorDataAccess",
				"errorShareOut", "errorNotAvailableOnline", "errorProjectNotFound", "errorBucketElementNotFound", "errorProjectListUnavailable" }) {
			String page = body((HttpURLConnection) new URL(app + "/errors/" + view).openConnection());
			assertTrue(view, page.contains("/app/css/plantview.css"));
		}
		String missing = body((HttpURLConnection) new URL(app + "/no-such-page").openConnection());
		// An unknown path must still render a styled page that names the requested address.
		assertTrue(missing, missing.contains("/app/css/plantview.css") && missing.contains("/app/no-such-page"));
		java.net.CookieHandler.setDefault(null);
	}

	private static int status(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void secondStartOnlyOpensTheBrowserOnTheRunningInstance() throws Exception {
		int dbPort = freePort(), webPort = freePort(), secondDbPort = freePort();
		Process first = launch("-Ddatasource.port=" + dbPort, "-Dwebserver.port=" + webPort);
		waitFor(() -> listening(webPort));
		// The web port opens before the app is ready, so the test also waits for a 200 from the
		// health address.
		waitFor(() -> { try { return status("http://localhost:" + webPort + "/app/health") == 200; } catch (Exception x) { return false; } });

		// the system browser: explorer.exe, here its stand-in on the PATH, which hands the address to $BROWSER
		java.util.Map<String, String> environment = new java.util.HashMap<>();
		// The stubs folder comes first on PATH, so commands found there are run before any system
		// ones of the same name.
		environment.put("PATH", Paths.get("../stubs/windows/bin").toAbsolutePath().normalize() + File.pathSeparator + System.getenv("PATH"));
		environment.put("BROWSER", browser().toString());
		environment.put("WINDOWS_STUB_LOG", root.resolve("stubs.log").toString());
		Process second = launch(environment, "-Ddatasource.port=" + secondDbPort);
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		// The second launcher exits within the time limit without ever opening its own database
		// port.
		assertFalse(listening(secondDbPort));
		waitFor(() -> Files.exists(root.resolve("opened.txt")));
		assertEquals("http://localhost:" + webPort + "/app\n", new String(Files.readAllBytes(root.resolve("opened.txt")), "UTF-8"));
		// Only the first instance must still be running; the address that opened is the first
		// instance's.
		assertTrue(first.isAlive());
		Files.write(root.resolve("click"), "Exit".getBytes("UTF-8"));
		assertTrue(first.waitFor(60, TimeUnit.SECONDS));
	}

	@Test
	public void cleanDeletesTheDatabaseAndExits() throws Exception {
		Path db = root.resolve("metadata/default_database/db");
		// A file in the database folder is created so there is something for clean to delete.
		Files.createDirectories(db.resolve("metadata"));
		Files.write(db.resolve("metadata/metadata.script"), "x".getBytes());
		Process launcher = launch("-Dviinplan.clean=true");
		assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
		assertFalse(Files.exists(db.resolve("metadata/metadata.script")));
	}

	@Test
	public void aRunFolderWithoutTheWarHasNoWarFound() throws Exception {
		// No launcher process is started here: the strategy runs in this JVM over the run folder,
		// with its war removed.
		Files.delete(root.resolve("war/app.war"));
		System.setProperty("viinplan.webapps.path", root.resolve("war").toString());
		assertEquals(WarLocation.State.NOT_FOUND, new DefaultWarLocationStrategy().locateWar(root).getState());
	}
}
