/*
 * Keeps a NetworkStatus per thread in two thread-locals, one inherited by child threads and one
 * not. Setting a value stores it in one holder and clears the other, so at most one holds a value
 * at a time. Reading checks the non-inheritable holder first.
 */
package co.melnoria.plantview.api.client.network;

import org.springframework.core.NamedInheritableThreadLocal;
import org.springframework.core.NamedThreadLocal;

public class NetworkStatusContextHolder {

	private static final ThreadLocal<NetworkStatus> networkStatusContextHolder = new NamedThreadLocal<>(
			"NetworkStatus context");
	/**
	 * Values here are copied into threads created after the set, as InheritableThreadLocal does.
	 */
	private static final ThreadLocal<NetworkStatus> inheritableNetworkStatusContextHolder = new NamedInheritableThreadLocal<>(
			"NetworkStatus context");

	/**
	 * Explicitly clears the context value from the current thread.
	 */
	public static void resetNetworkStatus() {
		networkStatusContextHolder.remove();
		inheritableNetworkStatusContextHolder.remove();
	}

	/**
	 * Associates a new context with the current thread of execution.
	 *
	 * @param networkStatus
	 *            the new status instance (<code>null</code> clears the context)
	 */
	public static void setNetworkStatus(NetworkStatus networkStatus) {
		// Defaults to the thread-only holder, so child threads do not see the value.
		setNetworkStatus(networkStatus, false);
	}

	public static void setNetworkStatus(NetworkStatus networkStatus, boolean inheritable) {

		if (networkStatus == null)
			resetNetworkStatus();
		else if (inheritable) {
			inheritableNetworkStatusContextHolder.set(networkStatus);
			networkStatusContextHolder.remove();
		} else {
			networkStatusContextHolder.set(networkStatus);
			inheritableNetworkStatusContextHolder.remove();
		}

	}

	/**
	 * Returns null when neither holder has a value on this thread.
	 */
	public static NetworkStatus getNetworkStatus() {
		NetworkStatus networkStatusContext = null;
		networkStatusContext = networkStatusContextHolder.get();
		if (networkStatusContext == null)
			networkStatusContext = inheritableNetworkStatusContextHolder.get();
		return networkStatusContext;
	}

}
