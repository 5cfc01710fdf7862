package co.melnoria.plantview.local.online;

import org.springframework.core.NamedInheritableThreadLocal;
import org.springframework.core.NamedThreadLocal;

/**
 * Here any bean can access information to validate the website server
 * mode, for example to check in code if it's demo mode
 */
public class ServerModeContextHolder {
	/**
	 * The plain holder is visible only to the current thread. The inheritable one is also copied
	 * into child threads created after it is set.
	 */
	private static final ThreadLocal<ServerMode> serverModeContextHolder = new NamedThreadLocal<>(
			"viinplan server mode context");
	private static final ThreadLocal<ServerMode> inheritableServerModeContextHolder = new NamedInheritableThreadLocal<>(
			"viinplan server mode context");

	public static void resetServerMode() {
		serverModeContextHolder.remove();
		inheritableServerModeContextHolder.remove();
	}

	public static void setServerMode(ServerMode serverMode) {
		setServerMode(serverMode, false);
	}

	/**
	 * After a non-null set, only one holder has a value, so the other can never supply a stale
	 * mode. Null clears both.
	 */
	public static void setServerMode(ServerMode serverMode, boolean inheritable) {
		if (serverMode == null) {
			resetServerMode();

		} else {
			if (inheritable) {
				inheritableServerModeContextHolder.set(serverMode);
				serverModeContextHolder.remove();
			} else {
				serverModeContextHolder.set(serverMode);
				inheritableServerModeContextHolder.remove();
			}
		}

	}

	/**
	 * Obtains the current <code>ServerMode</code>.
	 * 
	 * @return the <code>ServerMode</code> present for the thread of control, or
	 *         <code>null</code> if none has been set
	 */
	public static ServerMode getServerMode() {
		// The plain holder takes precedence over the inheritable one.
		ServerMode serverModeContext = serverModeContextHolder.get();
		if (serverModeContext == null) {
			serverModeContext = inheritableServerModeContextHolder.get();
		}
		return serverModeContext;
	}

}
