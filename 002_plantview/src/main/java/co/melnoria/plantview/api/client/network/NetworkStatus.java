package co.melnoria.plantview.api.client.network;

public interface NetworkStatus extends Cloneable {

	/**
	 * INITIALIZING and TX are in neither group for isOffline(Status). isOffline() still counts
	 * INITIALIZING as offline.
	 */
	enum Status {
		/**
		 * Client is fully Online
		 */
		ONLINE,
		/**
		 * Client is in Transmitting-like state (can reach the network, but maybe not
		 * Online)
		 */
		TX,
		/**
		 * For first verification event, to be used to halt access while verification
		 * is underway
		 */
		INITIALIZING,
		/**
		 * Client is in Local Mode
		 */
		OFFLINE_IDENTITY,
		OFFLINE_CREDENTIALS,
		OFFLINE_LICENSE,
		OFFLINE_SESSION,
		/**
		 * ... couldn't reach the servers for some unknown reason or some unknown issue?
		 */
		OFFLINE_UNKNOWN,
		/**
		 * Network Monitoring Paused
		 */
		OFFLINE_PAUSED
	}

	/**
	 * ONLINE
	 */
	default boolean isOnline(Status status) {
		// Throws NullPointerException when status is null.
		return status.equals(Status.ONLINE);
	}

	/**
	 * OFFLINE_CREDENTIALS || OFFLINE_LICENSE || OFFLINE_UNKNOWN || OFFLINE_PAUSED ||
	 * OFFLINE_SESSION || OFFLINE_IDENTITY
	 */
	default boolean isOffline(Status status) {
		return (status.equals(Status.OFFLINE_CREDENTIALS) || status.equals(Status.OFFLINE_LICENSE)
				|| status.equals(Status.OFFLINE_UNKNOWN) || status.equals(Status.OFFLINE_PAUSED)
				|| status.equals(Status.OFFLINE_SESSION) || status.equals(Status.OFFLINE_IDENTITY));
	}

	/**
	 * ! isTransmitting && status().equals( ONLINE )
	 */
	default boolean isOnline() {
		return !isTransmitting() && status().equals(Status.ONLINE);
	}

	/**
	 * ! ( isTransmitting || isOnline )
	 */
	default boolean isOffline() {
		// Both sides are always evaluated. True for every status except TX and ONLINE,
		// INITIALIZING included.
		return !isTransmitting() & !isOnline();
	}

	/**
	 * status().equals( TX )
	 */
	default boolean isTransmitting() {
		// status() must not be null, or these predicates throw NullPointerException.
		return status().equals(Status.TX);
	}

	/**
	 * status().equals( INITIALIZING )
	 */
	default boolean isInitializing() {
		return status().equals(Status.INITIALIZING);
	}

	default boolean isOfflineIdentity() {
		return status().equals(Status.OFFLINE_IDENTITY);
	}

	default boolean isOfflineCredentials() {
		return status().equals(Status.OFFLINE_CREDENTIALS);
	}

	default boolean isOfflineLicense() {
		return status().equals(Status.OFFLINE_LICENSE);
	}

	default boolean isOfflineClientSession() {
		return status().equals(Status.OFFLINE_SESSION);
	}

	default boolean isOfflinePaused() {
		return status().equals(Status.OFFLINE_PAUSED);
	}

	/**
	 * code().equals(401013)
	 */
	default boolean isPasswordExpired() {
		// The null check comes first because code is left unset for non-API outcomes.
		return code() != null && code().equals(401013);
	}

	Integer code();

	void code(Integer code);

	Status status();

	void status(Status status);

	long contoken();

	void contoken(long contoken);

	String message();

	void message(String message);

	/**
	 * Public and without a checked exception, so callers can copy a status directly.
	 */
	NetworkStatus clone();

}
