/*
 * Runs an embedded Tomcat that serves one web app at /app and records its URL in a file, so
 * another process can detect a running instance. When the boot strategy says this process boots,
 * Spring's afterPropertiesSet picks the port, allocates the base directory, locates the archive
 * and writes the URL file. startServer then builds Tomcat from that state: connector, host, webapp
 * context, sessions, JSP parameters and TLD scanning. serve blocks until shutdown, and stopServer
 * tears Tomcat down, either directly or through the optional shutdown hook. Setup errors are
 * stored in startupError rather than thrown, and a stored error makes startServer skip startup.
 */
package co.melnoria.plantview.local.boot.embedserver.impl;

import co.melnoria.plantview.local.boot.embedserver.BaseDirAllocationStrategy;
import co.melnoria.plantview.local.boot.embedserver.ServerEmbedded;
import co.melnoria.plantview.local.boot.embedserver.WarLocationStrategy;
import co.melnoria.plantview.local.boot.master.MasterBootStrategy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.SocketUtils;

public class DefaultServerEmebedded implements ServerEmbedded, InitializingBean {

	private final static Logger logger = LoggerFactory.getLogger(DefaultServerEmebedded.class);

	/**
	 * Joined with "|" into the single TLD skip setting in configureTldScanning.
	 */
	private final static String[] TLD_JAR_TO_SKIP_PATTERNS = {"activation-.*\\.jar", "aopalliance-.*\\.jar", "aspectj.*\\.jar", "classmate.*\\.jar", "co.melnoria.components.*\\.jar", "co.melnoria.e57.*\\.jar", "co.melnoria.jzen.*\\.jar", "co.melnoria.local.*\\.jar", "co.melnoria.projects.*\\.jar", "co.melnoria.storage.*\\.jar", "co.melnoria.tasks.*\\.jar", "commons-beanutils.*\\.jar", "commons-codec.*\\.jar", "commons-collections.*\\.jar", "commons-compress.*\\.jar", "commons-dbcp.*\\.jar", "commons-digester.*\\.jar", "commons-fileupload.*\\.jar", "commons-httpclient.*\\.jar", "commons-io.*\\.jar", "commons-lang.*\\.jar", "commons-logging.*\\.jar", "commons-net.*\\.jar", "commons-pool.*\\.jar", "commons-text.*\\.jar", "dropbox.*\\.jar", "flyway.*\\.jar", "hibernate.*\\.jar", "http.*\\.jar", "jackson.*\\.jar", "jasypt.*\\.jar", "jboss.*\\.jar", "jna.*\\.jar", "jniwrap.*\\.jar", "jsch.*\\.jar", "jsoup.*\\.jar", "jsr305.*\\.jar", "logback.*\\.jar", "metadata.*\\.jar", "mybatis.*\\.jar", "opencsv.*\\.jar", "oshi.*\\.jar", "pdfbox-.*\\.jar", "spring-aop.*\\.jar", "spring-aspects.*\\.jar", "spring-beans.*\\.jar", "spring-context.*\\.jar", "spring-core.*\\.jar", "spring-expression-.*\\.jar", "spring-jdbc-.*\\.jar", "spring-oxm-.*\\.jar", "spring-retry-.*\\.jar", "spring-session-.*\\.jar", "spring-tx-.*\\.jar", "validation.*\\.jar", "xmpcore-.*\\.jar", "zip4j.*\\.jar"};

	/**
	 * Content types the connector compresses once compression is on.
	 */
	private final static String COMPRESSIBLE_MIME_TYPES = "text/html,text/xml,text/plain,text/css,text/javascript,application/javascript,application/json,application/xml";

	/**
	 * Decides whether afterPropertiesSet does any setup at all.
	 */
	@Autowired
	private MasterBootStrategy bootStrategy;

	@Autowired
	private BaseDirAllocationStrategy baseDirStrategy;

	@Autowired
	private WarLocationStrategy warLocationStrategy;

	/**
	 * Set in afterPropertiesSet and used as both the Tomcat base directory and the host's app
	 * base.
	 */
	private Path baseDirPath;

	private WarLocationStrategy.WarLocation warLocation;

	/**
	 * Chosen by resolveInternalPort; stays 0 when this process does not boot.
	 */
	private int port;

	/**
	 * Becomes true only after tomcat.start returns, and false again after a successful stop.
	 */
	private boolean running = false;

	private Tomcat tomcat = null;

	/**
	 * Holds the first setup or start failure; while it is non-null, startServer does nothing.
	 */
	private String startupError = null;

	private Thread shutdownHook;

	@Override
	public String startupErrorMessage() {
		return startupError;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public void registerShutdownHook() {
		// The guard registers at most one hook, so repeated calls are no-ops.
		if (shutdownHook == null) {
			shutdownHook = new Thread() {
				@Override
				public void run() {
					stopServer();
				}
			};
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}

	@Override
	public boolean isRunning() {
		// Once Tomcat exists, its lifecycle state decides; before that, running is still false.
		if (tomcat != null)
			return tomcat.getServer().getState().equals(LifecycleState.STARTED);
		return running;
	}

	private void resolveInternalPort() {
		final String systemPort = System.getProperty("webserver.port");
		if (systemPort != null && !systemPort.trim().isEmpty()) {
			// A non-numeric value makes parseInt throw a NumberFormatException, which escapes
			// afterPropertiesSet because only IOException is caught there.
			port = Integer.parseInt(systemPort);
			resolveFixedPort();
		} else {
			// searches for a TCP port between the
			// Dynamic and/or Private Ports (ephemeral ports)
			port = SocketUtils.findAvailableTcpPort(49152, 65535);
			// Publishes the chosen port, so later reads of webserver.port in this JVM see it.
			System.setProperty("webserver.port", String.valueOf(port));
		}
	}

	/**
	 * Probes the requested port by connecting to it and moves up one port while something answers.
	 * For example, with 8080 busy and 8081 free the result is 8081. Reaching 65535 switches to a
	 * random free ephemeral port, which also bounds the recursion.
	 */
	protected void resolveFixedPort() {
		if (port == 65535) {
			// searches for a TCP port between the
			// Dynamic and/or Private Ports (ephemeral ports)
			port = SocketUtils.findAvailableTcpPort(49152, 65535);
			return;
		}
		try {
			// The Socket constructor connects; a refused connection throws, and the port is then
			// taken as free.
			final Socket sock = new Socket("localhost", port);
			sock.close();
			// it's in use
			logger.info("Web Server port {} is in use", port);
			logger.info("Web Server port next attempt {}", ++port);
			resolveFixedPort();
		} catch (final IOException e) {
			// it's not in use
		}
	}

	@Override
	public void startServer() {
		// Needs warLocation from afterPropertiesSet; a NOT_FOUND location records an error instead
		// of starting.
		if (!warLocation.getState().equals(WarLocationStrategy.WarLocation.State.NOT_FOUND)) {
			// An error already stored by afterPropertiesSet makes this a silent no-op.
			if (startupError == null) {
				tomcat = new Tomcat();
				tomcat.setBaseDir(baseDirPath.toString());
				logger.info("Web Server base directory: {}", baseDirPath.toString());
				tomcat.setPort(port);
				logger.info("Web Server port: {}", port);

				// Configure NIO Connector
				final Connector connector = createNioConnector();
				tomcat.setConnector(connector);

				final Host host = tomcat.getHost();
				host.setAppBase(baseDirPath.toString());
				// Lets the host deploy and redeploy apps from the base directory as well as the
				// explicit context below.
				host.setAutoDeploy(true);
				host.setDeployOnStartup(true);
				if (host instanceof StandardHost)
					((StandardHost) host).setUnpackWARs(true);
				try {
					// The context must exist before it can be configured, and all configuration
					// must happen before tomcat.start reads it.
					final Context context = addWebapp();
					// Disable session persistence for the context
					disableSessionPersistence(context);
					// Configure JSP support
					enableJspSupport(context);
					// Configure JarScanner for TLD files
					configureTldScanning(context);

					logger.info("Web app archive registered:");
					logger.info("  - Context Path: {}", CONTEXT_PATH);
					// Logs the app folder path even when the archive itself is deployed.
					logger.info("  - App Path: {}", warLocation.getRootPath().resolve("app").toString());
					logger.info("  - Access expected on: http://localhost:{}{}", port, CONTEXT_PATH);
					logger.info("Starting Web Server...");
					tomcat.start();
					running = true;
					logger.info("Web Server is started");
				} catch (final Exception x) {
					logger.error("Error while starting the Web Server", x);
					// Tomcat stays non-null here, so isRunning reports its real lifecycle state
					// after a failed start.
					startupError = x.getMessage();
				}
			}
		} else {
			// Tomcat is never created on this path, so isRunning keeps returning false.
			startupError = "Web app archive not found in " + warLocation.getRootPath().toAbsolutePath().toString();
			logger.error(startupError);
		}
	}

	/**
	 * Creates and configures a NIO Http11NioProtocol connector
	 *
	 * @return Configured NIO connector
	 */
	private Connector createNioConnector() {
		// Created from the NIO protocol class name, which is what makes the Http11NioProtocol cast
		// below hold.
		final Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
		connector.setPort(port);
		connector.setScheme("http");
		connector.setSecure(false);

		// Configure the protocol handler
		final Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();

		// Compression settings
		protocol.setCompression("on");
		protocol.setCompressibleMimeType(COMPRESSIBLE_MIME_TYPES);
		// Responses under 1024 bytes are sent uncompressed.
		protocol.setCompressionMinSize(1024);

		// No user-agent is excluded from compression
		protocol.setNoCompressionUserAgents("");

		// Thread pool configuration
		protocol.setMaxThreads(200);
		protocol.setMinSpareThreads(10);

		// Connection timeout in milliseconds (20 seconds)
		protocol.setConnectionTimeout(20_000);

		// Connection limits
		protocol.setMaxConnections(10_000);
		// Connections beyond maxConnections wait in a backlog of this length before being refused.
		protocol.setAcceptCount(100);

		// Maximum HTTP header size
		protocol.setMaxHttpHeaderSize(8192);

		// Keep alive settings
		protocol.setMaxKeepAliveRequests(100);

		return connector;
	}

	private void disableSessionPersistence(final Context context) {
		// A fresh StandardManager with a null pathname keeps sessions only in memory: nothing is
		// saved on stop or reloaded on start.
		context.setManager(new StandardManager());
		final StandardManager sessionManager = (StandardManager) context.getManager();
		sessionManager.setPathname(null);
	}

	private Context addWebapp() {
		// An unpacked "app" folder under the root wins over the archive; with root/app present the
		// folder is deployed, otherwise warPath is used.
		final Path folderPath = warLocation.getRootPath().resolve("app");
		if (Files.isDirectory(folderPath)) {
			// Expanded current webapp as a folder
			return tomcat.addWebapp(CONTEXT_PATH, folderPath.toAbsolutePath().toString());
		} else
			// Webapp is still in a war
			return tomcat.addWebapp(CONTEXT_PATH, warLocation.getWarPath().toString());
	}

	/**
	 * Configures JSP support for the context
	 *
	 * @param context
	 */
	private void enableJspSupport(final Context context) {
		// Initialize JSP compiler parameters
		context.addParameter("development", "false");
		context.addParameter("compilerSourceVM", "1.8");
		context.addParameter("compilerTargetVM", "1.8");
		context.addParameter("trimSpaces", "true");
		context.addParameter("genStringAsCharArray", "true");
	}

	/**
	 * Configures the JarScanner for TLD files and filters out irrelevant JARs
	 *
	 * @param context The context to configure
	 */
	private void configureTldScanning(final Context context) {
		// Set up a custom JarScanner that filters relevant JARs
		final StandardJarScanner jarScanner = (StandardJarScanner) context.getJarScanner();
		// Without a scanner, TLD scanning stays at Tomcat's defaults.
		if (jarScanner != null) {
			// Disable full classpath scanning
			jarScanner.setScanClassPath(false);

			// Disable manifest and bootstrap classpath scanning
			jarScanner.setScanManifest(false);
			jarScanner.setScanBootstrapClassPath(false);

			// Use a custom filter to reduce scanning overhead
			final StandardJarScanFilter scanFilter = new StandardJarScanFilter();

			// No pluggability scan; TLD scan for all JARs except the skipped ones
			scanFilter.setDefaultPluggabilityScan(false);
			// TLD scanning is on by default, so the joined patterns act purely as an exclusion
			// list.
			scanFilter.setDefaultTldScan(true);

			final StringBuilder tldSkipPattern = new StringBuilder();
			// The separator goes before every entry but the first, giving
			// "activation-.*\.jar|aopalliance-.*\.jar|…" with no leading bar.
			for (int i = 0; i < TLD_JAR_TO_SKIP_PATTERNS.length; i++) {
				if (i > 0)
					tldSkipPattern.append("|");
				tldSkipPattern.append(TLD_JAR_TO_SKIP_PATTERNS[i]);
			}

			if (tldSkipPattern.length() > 0)
				scanFilter.setTldSkip(tldSkipPattern.toString());

			jarScanner.setJarScanFilter(scanFilter);
		} else
			logger.warn("Web Server cannot configure jar scanner for TLD files");
	}

	@Override
	public void serve() {
		logger.info("Web Server is waiting for incoming requests");
		// Blocks the calling thread until the server is told to stop; tomcat must already exist,
		// so call this only after startServer.
		tomcat.getServer().await();
	}

	@Override
	public void stopServer() {
		// Does nothing unless a start succeeded; after a failed start running is still false.
		if (tomcat != null && running) {

			logger.info("Stopping Web Server...");
			try {
				// The state checks stop and destroy the server only as far as it has not already
				// gone, covering a server stopped outside this method.
				if (tomcat.getServer() != null && tomcat.getServer().getState() != LifecycleState.DESTROYED) {
					if (tomcat.getServer().getState() != LifecycleState.STOPPED)
						tomcat.stop();
					tomcat.destroy();
				}
				// Skipped when stop or destroy throws, so running then stays true.
				running = false;
				logger.info("Web Server stopped");
			} catch (final Exception e) {
				logger.error("Error while stopping the Web Server", e);
			}
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Without boot, port, baseDirPath and warLocation stay unset and no URL file is written.
		if (bootStrategy.isBoot()) {
			// load and resolve the internal port
			resolveInternalPort();
			// load the base directory
			try {
				baseDirPath = baseDirStrategy.allocateBaseDir();
				// load the war/app location strategy
				warLocation = warLocationStrategy.locateWar(baseDirPath);
				logger.info("Web app archive location: {}", warLocation.getRootPath());
				logger.info("Web app archive state   : {}", warLocation.getState());
				// writes the application url
				writeApplicationURL();
			} catch (final IOException x) {
				startupError = x.getMessage();
			}
		}
	}

	private void writeApplicationURL() {
		final Path appPath = appPath();
		try {
			Files.write(appPath, applicationURL().getBytes("UTF-8"));
			logger.info("Web app URL registered in '{}'", appPath.toAbsolutePath().toString());
		} catch (final IOException x) {
			logger.error("Error while registering the web app URL in {}", appPath.toAbsolutePath().toString(), x);
		} finally {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						Files.deleteIfExists(appPath);
					} catch (final IOException x) {
						// Something went wrong
					}
				}
			});
		}
	}

	protected Path appPath() {
		// Write and read both use this path, which is how another process finds the URL the
		// booting process wrote.
		return MasterBootStrategy.PID_FOLDER_PATH.resolve(".app");
	}

	@Override
	public String readApplicationURL() {
		final Path appPath = appPath();
		String applicationURL = null;
		try {
			// Returns null when the file cannot be read, for example when no instance has written
			// it yet.
			applicationURL = new String(Files.readAllBytes(appPath), "UTF-8");
		} catch (final IOException e) {
			logger.error("Error while reading the web app URL from {}", appPath.toAbsolutePath().toString(), e);
		}
		return applicationURL;
	}

	@Override
	public boolean isRunningExternal() {
		// check : another instance of the application already running
		boolean isRunning = false;
		// fetch the url server from the registry file
		final String applicationURL = readApplicationURL();
		// With no registry file there is nothing to probe, and the result is false.
		if (applicationURL != null) {
			HttpURLConnection connection = null;
			try {
				final URL url = new URL(applicationURL.concat("/health"));
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				final int code = connection.getResponseCode();
				// Only status 200 counts as running. For codes of 400 and above, getInputStream
				// throws, so the catch logs the exception instead of the body.
				if (code == 200)
					isRunning = true;
				else
					// not in 200 (maybe something went wrong)
					try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
						String line;
						logger.error("--- Web server health state ---");
						while ((line = in.readLine()) != null)
							logger.error("{}", line);
						logger.error("--- ----------------------- ---");
					}
			} catch (final Exception x) {
				logger.error("Error while send the health status request", x);
			} finally {
				// Disconnects on every path, including after failures.
				if (connection != null)
					connection.disconnect();
				connection = null;
			}
		}
		return isRunning;
	}

	@Override
	public String applicationURL() {
		return "http://localhost:".concat(String.valueOf(port)).concat(CONTEXT_PATH);
	}

}
