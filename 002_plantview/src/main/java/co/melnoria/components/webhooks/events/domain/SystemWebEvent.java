/*
 * An event about the whole system, with no project id. Its single type says system parameters
 * changed, and toString shows the timestamp in hex.
 */
package co.melnoria.components.webhooks.events.domain;

public class SystemWebEvent extends WebEvent {

	private static final long serialVersionUID = 1L;

	public enum Type {
		PARAMETERS_CHANGE
	}

	private Type type;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "SystemWebEvent [type=" + type + ", timestamp=" + timestampToHex() + "]";
	}

}
