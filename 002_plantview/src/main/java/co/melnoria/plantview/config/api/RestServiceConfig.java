/*
 * Declares the settings contract for an HTTP client and its target server, together with the
 * property keys that implementations read them under. It extends ProxyAware and adds three URL
 * builders over the target parts.
 */
package co.melnoria.plantview.config.api;

import co.melnoria.components.proxy.ProxyAware;

public 	interface 		RestServiceConfig
extends ProxyAware		{


/**
 * Key names for environment lookups: the server.* keys give the URL parts, and the httpclient.*
 * keys give the connection limits, the timeouts and the SSL trust flag.
 */
public static final 	String 		MAX_CONNEXTION_PER_HOST = "httpclient.maxConnectionsPerHost";
public static final 	String 		MAX_TOTAL_CONNECTIONS 	= "httpclient.maxTotalConnections";
public static final 	String 		CONN_REQUEST_TIMEOUT 	= "httpclient.connectionRequestTimeout";
public static final 	String 		CONN_TIMEOUT 			= "httpclient.connectionTimeout";
public static final 	String 		SO_TIMEOUT 				= "httpclient.socketTimeout";
public static final 	String 		SSL_TRUST_ALL 			= "httpclient.ssl.trust_all";
public static final 	String 		PLANTVIEW_SCHEME 		= "server.scheme"; 		/* http / https */
public static final 	String 		PLANTVIEW_HOST 			= "server.host";
public static final 	String 		PLANTVIEW_CONTEXT 		= "server.context";
public static final 	String 		PLANTVIEW_PATH 			= "server.path";
public static final 	String 		PLANTVIEW_PORT 			= "server.port";

public 		int 	maxConnectionsPerHost();
public 		int 	maxTotalConnections();
public 		int 	connectionRequestTimeout();
public 		int 	connectionTimeout();
public 		int 	socketTimeout();
public 		boolean sslTrustAll();
public 		String 	targetScheme();
public 		String 	targetHost();

/* Context is the path used to identify an application running within a Servlet engine. */	
public 		String	targetContext();
public 		String 	targetPath();
public 		int 	targetPort();

/* Computed read only property targetURL= schema + host + port + context + path*/
public 		String 	targetURL();
/**
 * Both overloads keep the scheme, host and port. This one replaces the context and the path with
 * its argument, while targetURLPath keeps the context and replaces only the path.
 */
public 		String 	targetURL(		String 	contextPath);
public 		String 	targetURLPath(	String 	path);

}
