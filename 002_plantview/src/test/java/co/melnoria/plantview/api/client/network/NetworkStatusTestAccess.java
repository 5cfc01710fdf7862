/*
 * Lets tests set an account's network status by casting the monitor to SimpleNetworkMonitor, so
 * passing any other monitor type throws ClassCastException.
 */
package co.melnoria.plantview.api.client.network;

/**
 * Lets a test put the network status of an account in place, as the monitor records it after a poll.
 */
public final class NetworkStatusTestAccess {

	private NetworkStatusTestAccess() {
	}

	public static NetworkStatus put(NetworkMonitor monitor, String accountId, NetworkStatus.Status status) {
		return ((SimpleNetworkMonitor) monitor).updateNetworkStatus(accountId, status);
	}
}
