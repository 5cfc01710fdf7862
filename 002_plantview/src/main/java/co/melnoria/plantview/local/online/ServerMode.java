/*
 * Describes how the current request reaches the server and which run modes are active, as plain
 * boolean queries. The request constructor captures the lowercased URL host, whether the client
 * address is loopback, and the online, demo and limited-demo flags from ServerModeInfoService
 * once. Every query then reads only these fields, and each not* method negates its counterpart.
 * The request-free factory builds a private online instance with the demo flags off.
 */
package co.melnoria.plantview.local.online;

import co.melnoria.plantview.local.components.service.ServerModeInfoService;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class ServerMode implements Serializable {

	/**
	 * Compared against the lowercased URL host; an IPv6 host such as [::1] is not listed, so a
	 * request addressed that way counts as public even from a loopback client.
	 */
	private static Set<String> LOCAL_HOSTS = Arrays.asList("localhost", "127.0.0.1").stream()
			.collect(Collectors.toSet());
	private URL currentURL;
	private String host;
	private boolean loopbackClient;

	private boolean online;
	private boolean demo;
	private boolean demoLimited;

	public boolean isPublic() {
		return !isPrivate();
	}

	public boolean isPrivate() {
		return loopbackClient && LOCAL_HOSTS.contains(host);
	}

	public boolean isOnline() {
		return online;
	}

	public boolean isOnlineMode() {
		return isOnline();
	}

	public boolean notOnlineMode() {
		return !isOnlineMode();
	}

	/**
	 * The demo part
	 */
	public boolean isDemoMode() {
		return demo;
	}

	public boolean notDemoMode() {
		return !isDemoMode();
	}

	public boolean isDemoLimitedMode() {
		return demoLimited;
	}

	public boolean notDemoLimitedMode() {
		return !isDemoLimitedMode();
	}

	/**
	 * Plantview Website is on online mode and it's a demo instance
	 */
	public boolean isOnlineDemoMode() {
		return online && demo;
	}

	public boolean notOnlineDemoMode() {
		return !isOnlineDemoMode();
	}

	/**
	 * Plantview Website is on online mode and it's a limited demo instance
	 */
	public boolean isOnlineDemoLimitedMode() {
		return online && demoLimited;
	}

	public boolean notOnlineDemoLimitedMode() {
		return !isOnlineDemoLimitedMode();
	}

	private ServerMode() {

	}

	public ServerMode(HttpServletRequest request, ServerModeInfoService modeInfo) throws MalformedURLException {
		this.currentURL = new URL(request.getRequestURL().toString());
		this.host = currentURL.getHost().toLowerCase();
		this.loopbackClient = isLoopbackAddress(request.getRemoteAddr());
		this.online = modeInfo.isOnlineMode();
		this.demo = modeInfo.isDemoMode();
		this.demoLimited = modeInfo.isDemoLimitedMode();
	}

	/**
	 * Online mode on a local host, without a request
	 */
	public static ServerMode onlinePrivate() {
		// Fields not set here keep their defaults: demo and demoLimited are false and currentURL
		// is null.
		ServerMode serverMode = new ServerMode();
		serverMode.host = "localhost";
		serverMode.loopbackClient = true;
		serverMode.online = true;
		return serverMode;
	}

	/**
	 * Null or empty addresses, and names that cannot be resolved, count as non-loopback, so a
	 * failed lookup makes the request public rather than throwing.
	 */
	private static boolean isLoopbackAddress(String address) {
		if (address == null || address.isEmpty()) {
			return false;
		}
		try {
			return InetAddress.getByName(address).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
