/*
 * A serializable base for incoming events, holding a timestamp and a payload map. The setter keeps
 * the payload from ever becoming null.
 */
package co.melnoria.components.webhooks.events.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An event the central server posts to this application: when it happened (epoch milliseconds)
 * and a free payload of named values.
 */
public abstract class WebEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private long timestamp;
	private Map<String, Object> payload = new HashMap<>();

	public String timestampToHex() {
		// Hex of the millisecond value, e.g. 255 gives "ff". A negative value prints as 16 hex
		// digits, since toHexString treats it as unsigned.
		return Long.toHexString(timestamp);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Map<String, Object> getPayload() {
		return payload;
	}

	public void setPayload(Map<String, Object> payload) {
		// A null payload becomes an empty map, so readers can call get without a null check.
		this.payload = payload == null ? new HashMap<>() : payload;
	}

}
