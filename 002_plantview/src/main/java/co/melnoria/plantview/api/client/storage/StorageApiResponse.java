/*
 * Mutable result holder filled through setters; isOk treats a code never set (null) the same as 0,
 * so a response counts as OK until an error code is set.
 */
package co.melnoria.plantview.api.client.storage;

/**
 * Result of a StorageApiClient call: code 0 with an optional body, or an error code and message.
 */
public class StorageApiResponse {

	private Integer code;
	private String message;
	private Object body;

	public boolean isOk() {
		return code == null || code == 0;
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}
}
