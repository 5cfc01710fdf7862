/*
 * Mutable holder for one network status reading: an enum state, an optional API code and message,
 * and a contoken timestamp. A new instance starts as INITIALIZING, with contoken set to its
 * creation time in milliseconds.
 */
package co.melnoria.plantview.api.client.network;

public class DefaultNetworkStatus implements NetworkStatus {

	private Status status;
	private String message;
	private Integer code;
	private long contoken;
	
	public DefaultNetworkStatus() {
		super();
		status = Status.INITIALIZING;
		contoken = System.currentTimeMillis();
	}

	@Override
	public Integer code() {
		return code;
	}
	
	@Override
	public void code(Integer code) {
		this.code = code;
	}
	
	@Override
	public Status status() {
		return status;
	}
	
	@Override
	public void status(Status status) {
		this.status = status;
	}
	
	@Override
	public String message() {
		return message;
	}
	
	@Override
	public void message(String message) {
		this.message = message;
	}
	
	@Override
	public long contoken() {
		return contoken;
	}
	
	@Override
	public void contoken(long contoken) {
		this.contoken = contoken;
	}
	
	/**
	 * Builds a fresh instance and copies all four fields instead of calling Object.clone, so
	 * changing the copy leaves this one untouched.
	 */
	@Override
	public NetworkStatus clone() {
		DefaultNetworkStatus networkStatus = new DefaultNetworkStatus();
		networkStatus.contoken = this.contoken;
		networkStatus.code = this.code;
		networkStatus.message = this.message;
		networkStatus.status = this.status;
		return networkStatus;
	}

	/**
	 * Null fields are left out; with only status ONLINE and contoken 5 set, this gives
	 * DefaultNetworkStatus [status=ONLINE, contoken=5].
	 */
	@Override
	public String toString() {
		return "DefaultNetworkStatus [" + (code != null ? "code=" + code + ", " : "")
				+ (status != null ? "status=" + status + ", " : "")
				+ (message != null ? "message=" + message + ", " : "") + "contoken=" + contoken + "]";
	}

}
