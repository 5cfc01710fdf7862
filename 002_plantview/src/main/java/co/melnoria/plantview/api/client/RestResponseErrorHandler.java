/*
 * Turns HTTP error responses into exceptions that carry the server's parsed error body. The
 * inherited handler first raises Spring's status exception. For 400, 401, 403 and 500, handleError
 * reads the body as ResponseBase with the injected ObjectMapper, stores the original message in
 * moreInfo and throws RestClientErrorException. Other statuses keep their original exception.
 */
package co.melnoria.plantview.api.client;

import co.melnoria.components.rest.ResponseBase;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

/**
 * Wraps client errors, and a server's 500, together with the response body read as {@link ResponseBase}.
 */
public class RestResponseErrorHandler extends DefaultResponseErrorHandler {

	protected static final Logger logger = LoggerFactory.getLogger(RestResponseErrorHandler.class);

	/**
	 * Read only on the four-status path, through readResponseBase.
	 */
	@Autowired
	ObjectMapper objectMapper;

	/**
	 * Exposes the parsed body while answering status, header, body, message and cause queries from
	 * the wrapped exception.
	 */
	public static class RestClientErrorException extends HttpStatusCodeException {

		private HttpStatusCodeException source;
		private ResponseBase responseBase;

		public HttpStatusCodeException getSource() {
			return source;
		}

		public ResponseBase getResponseBase() {
			return responseBase;
		}

		@Override
		public HttpStatus getStatusCode() {
			return source.getStatusCode();
		}

		@Override
		public String getStatusText() {
			return source.getStatusText();
		}

		@Override
		public HttpHeaders getResponseHeaders() {
			return source.getResponseHeaders();
		}

		@Override
		public byte[] getResponseBodyAsByteArray() {
			return source.getResponseBodyAsByteArray();
		}

		@Override
		public String getResponseBodyAsString() {
			return source.getResponseBodyAsString();
		}

		@Override
		public String getMessage() {
			return source.getMessage();
		}

		@Override
		public Throwable getRootCause() {
			return source.getRootCause();
		}

		@Override
		public Throwable getMostSpecificCause() {
			return source.getMostSpecificCause();
		}

		@Override
		public boolean contains(Class<?> exType) {
			return source.contains(exType);
		}

		/**
		 * The superclass gets only the status code, so its own headers and body stay empty; the
		 * overrides above make callers see the source's values instead.
		 */
		public RestClientErrorException(HttpStatusCodeException source, ResponseBase responseBase) {
			super(source.getStatusCode());
			this.source = source;
			this.responseBase = responseBase;
		}
	}

	@Override
	public void handleError(ClientHttpResponse response) throws IOException {
		try {
			super.handleError(response);
		} catch (HttpClientErrorException | HttpServerErrorException c) {

			ResponseBase responseBase = null;

			// A 404, for example, reaches the default branch and is rethrown unchanged.
			switch (c.getStatusCode()) {
			case UNAUTHORIZED:
			case FORBIDDEN:
			case BAD_REQUEST:
			case INTERNAL_SERVER_ERROR:
				responseBase = this.readResponseBase(c);
				// Only moreInfo is changed; the other fields come from the server's body.
				responseBase.setMoreInfo(c.getMessage());
				throw new RestClientErrorException(c, responseBase);
			default:
				throw c;
			}
		} catch (RestClientException x) {
			throw x;
		}
	}

	private ResponseBase readResponseBase(HttpStatusCodeException c) throws IOException {
		byte[] src = c.getResponseBodyAsByteArray();
		ResponseBase responseBase = null;
		IOException error = null;
		try {
			responseBase = objectMapper.readValue(src, ResponseBase.class);
		} catch (IOException x) {
			error = x;
		}
		// When the body is not valid ResponseBase JSON, the raw body is logged and the IOException
		// escapes from handleError in place of any status exception.
		if (error != null) {
			logger.info("ObjectMapper error while reading response base=" + error.getMessage());
			logger.info(c.getResponseBodyAsString());
			throw error;
		}
		return responseBase;
	}
}
