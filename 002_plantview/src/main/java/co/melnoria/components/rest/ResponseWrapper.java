package co.melnoria.components.rest;

/**
 * {@link ResponseBase} carrying a payload in {@code response}.
 */
public class ResponseWrapper<T> extends ResponseBase {

	private T response;

	public ResponseWrapper() {
	}

	/**
	 * A wrapper built around a payload is an OK answer.
	 */
	public ResponseWrapper(T response) {
		this.response = response;
		setCode(CODE_OK);
	}

	/** Copies the envelope of an error answer, without payload. */
	public ResponseWrapper(ResponseBase base) {
		if (base != null) {
			setStatus(base.getStatus());
			setCode(base.getCode());
			setMessage(base.getMessage());
			setMoreInfo(base.getMoreInfo());
			setDeveloperMessage(base.getDeveloperMessage());
		}
	}

	public static <T> ResponseWrapper<T> wrap(Integer status, Integer code) {
		return wrap(status, code, null);
	}

	public static <T> ResponseWrapper<T> wrap(Integer status, Integer code, String message) {
		ResponseWrapper<T> wrapper = new ResponseWrapper<>();
		wrapper.setStatus(status);
		wrapper.setCode(code);
		wrapper.setMessage(message);
		return wrapper;
	}

	public static <T> ResponseWrapper<T> wrapOk() {
		return wrap(200, CODE_OK);
	}

	public static <T> ResponseWrapper<T> wrapOk(T response) {
		ResponseWrapper<T> wrapper = wrapOk();
		wrapper.setResponse(response);
		return wrapper;
	}

	public static <T> ResponseWrapper<T> wrapKo(String message) {
		return wrap(200, CODE_ERROR, message);
	}

	public static <T> ResponseWrapper<T> wrapKo(Integer status, String message) {
		return wrap(status, CODE_ERROR, message);
	}

	public T getResponse() {
		return response;
	}

	public void setResponse(T response) {
		this.response = response;
	}

}
