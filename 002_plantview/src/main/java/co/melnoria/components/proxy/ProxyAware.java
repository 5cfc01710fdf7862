/*
 * Implementers return the raw values; the default methods only check which of them are present.
 */
package co.melnoria.components.proxy;

import org.springframework.util.StringUtils;

/**
 * Settings of an HTTP proxy; a value not configured is null.
 */
public interface ProxyAware {

	String proxyHost();

	String proxyPort();

	String proxyUsername();

	String proxyPassword();

	default boolean hasProxyConfig() {
		return StringUtils.hasText(proxyHost()) && StringUtils.hasText(proxyPort());
	}

	default boolean hasProxyCredentials() {
		// An empty password still counts as credentials, while a blank username does not.
		return StringUtils.hasText(proxyUsername()) && proxyPassword() != null;
	}

}
