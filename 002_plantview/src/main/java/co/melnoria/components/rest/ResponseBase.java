package co.melnoria.components.rest;

/**
 * Response envelope: HTTP-like status, application code (0 ok, 4 not found, 8 warning, 12 error,
 * or a server code series), message and extra information.
 */
public class ResponseBase {

	public static final int CODE_OK = 0;
	public static final int CODE_WARNING = 8;
	public static final int CODE_ERROR = 12;

	private Integer status;
	private Integer code;
	private String message;
	private String moreInfo;
	private String developerMessage;

	public static ResponseBase of(Integer status, Integer code, String message) {
		ResponseBase response = new ResponseBase();
		response.setStatus(status);
		response.setCode(code);
		response.setMessage(message);
		return response;
	}

	public static ResponseBase ok() {
		return of(200, CODE_OK, null);
	}

	public static ResponseBase ko(String message) {
		return of(200, CODE_ERROR, message);
	}

	public static ResponseBase ko(Integer status, String message) {
		return of(status, CODE_ERROR, message);
	}

	public void setMessageError(String message) {
		this.code = CODE_ERROR;
		this.message = message;
	}

	public void setMessageWarning(String message) {
		this.code = CODE_WARNING;
		this.message = message;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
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

	public String getMoreInfo() {
		return moreInfo;
	}

	public void setMoreInfo(String moreInfo) {
		this.moreInfo = moreInfo;
	}

	public String getDeveloperMessage() {
		return developerMessage;
	}

	public void setDeveloperMessage(String developerMessage) {
		this.developerMessage = developerMessage;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [status=" + status + ", code=" + code + ", message=" + message + ", moreInfo=" + moreInfo + "]";
	}

}
