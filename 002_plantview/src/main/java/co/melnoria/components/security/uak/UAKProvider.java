package co.melnoria.components.security.uak;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * Reads an application key (UAK) sent with a request in a fixed header.
 */
public abstract class UAKProvider {

	private final String headerName;

	protected UAKProvider(String headerName) {
		this.headerName = headerName;
	}

	public String getHeaderName() {
		return headerName;
	}

	/** The key of the request, empty when the header is absent or blank. */
	public Optional<String> resolveUAK(HttpServletRequest request) {
		String uak = request.getHeader(headerName);
		return StringUtils.hasText(uak) ? Optional.of(uak.trim()) : Optional.empty();
	}

}
