/*
 * Contract for checking network reachability per user, reading the last known status, and pausing
 * monitoring with a reason.
 */
package co.melnoria.plantview.api.client.network;

import java.util.Optional;

public interface NetworkMonitor {

	public NetworkStatus verifyNetwork(String username, String password);

	public NetworkStatus verifyNetwork(String username);

	public NetworkStatus softVerifyAndGetNetworkStatus(String username);

	public Optional<NetworkStatus> getNetworkStatus(String username);
	
	public void pause(String username, String reason);

}
