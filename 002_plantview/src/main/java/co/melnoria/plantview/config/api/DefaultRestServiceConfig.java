/*
 * Supplies REST client settings by reading them from the injected EnvironmentConfiguration under
 * the key constants of RestServiceConfig, so the parent's URL building works from environment
 * values. No getter here caches anything: each call reads the environment again, and only the
 * parent's targetURL keeps a result.
 */
package co.melnoria.plantview.config.api;

import co.melnoria.components.env.EnvironmentConfiguration;

public 	class 	DefaultRestServiceConfig
extends AbstractRestServiceConfig {


/**
 * Source of every value, set once by the constructor.
 */
protected 	EnvironmentConfiguration 	environment;


/*
 * MaxConnectionsPerHost
 */
@Override
public 		int 	maxConnectionsPerHost() {
	return environment.getInteger(MAX_CONNEXTION_PER_HOST)
					  .get();
}


/*
 * MaxTotalConnections
 */
@Override
public 		int 	maxTotalConnections() {
	return environment.getInteger(MAX_TOTAL_CONNECTIONS)
					  .get();
}


/*
 * ConnectionRequestTimeout
 */
@Override
public 		int 	connectionRequestTimeout() {
	return environment.getInteger(CONN_REQUEST_TIMEOUT)
					  .get();
}


/*
 * ConnectionTimeout
 */
@Override
public 		int 	connectionTimeout() {
	return environment.getInteger(CONN_TIMEOUT)
					  .get();
}

/*
 * SocketTimeout
 */
@Override
public 		int 	socketTimeout() {
	return environment.getInteger(SO_TIMEOUT)
					  .get();
}

@Override
public 		boolean sslTrustAll() {
	// Passes false as the default value for the trust flag.
	return environment.getBoolean(SSL_TRUST_ALL, false);
}

@Override
public 		String 	targetScheme() {
	return environment.getString(PLANTVIEW_SCHEME)
					  .get();
}

@Override
public 		String 	targetHost() {
	return environment.getString(PLANTVIEW_HOST)
					  .get();
}

@Override
public 		String 	targetContext() {
	// Context and path are normalized to start with '/', so "app" and "api" join into "/app/api"
	// in the built URL.
	return ensurePathName(environment.getString(PLANTVIEW_CONTEXT)
					  			 .get());
}

@Override
public 		String 	targetPath() {
	return ensurePathName(environment.getString(PLANTVIEW_PATH)
						 			 .get());
}

@Override
public 		int	 	targetPort() {
	return environment.getInteger(PLANTVIEW_PORT)
					  .get();
}


/**
 * Proxy settings are read from the environment.
 */
@Override
public 		String 	proxyHost() {
	// Proxy keys are literals rather than interface constants, and null is passed as their
	// default.
	return environment.getString("http.proxy.host", null);
}

@Override
public 		String 	proxyPort() {
	return environment.getString("http.proxy.port", null);
}


@Override
public 		String 	proxyUsername() {
	return environment.getString("http.proxy.username", null);
}

@Override
public 		String 	proxyPassword() {
	return environment.getString("http.proxy.password", null);
}


public 		DefaultRestServiceConfig(EnvironmentConfiguration 	environment) {
			this.environment = environment; }


/**
 * Prefixes the path with '/' when it is longer than one character and lacks it.
 */
protected 	String 	ensurePathName(String pathname) {
	// For example, "api" becomes "/api", while "/api", "/" and "" pass unchanged; a single
	// character such as "a" also stays as it is because of the length check.
	if (pathname.length() > 1 && !pathname.startsWith("/")) {
	return "/".concat(pathname);
	} else 	return 	pathname; }


}
