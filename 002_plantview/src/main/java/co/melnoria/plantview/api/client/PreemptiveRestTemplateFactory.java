/*
 * Builds a new RestTemplate for each username and password, each with its own HttpClient from
 * commonHttpClientBuilder, with no shared pool and no stored template. Every request gets a fresh
 * context whose auth cache holds a BASIC scheme for the target host, so credentials go out on the
 * first request. Request bodies are streamed rather than buffered.
 */
package co.melnoria.plantview.api.client;

import java.net.URI;

import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Creates a new template with preemptive BASIC authentication on every call.
 */
@Service
public class PreemptiveRestTemplateFactory extends AbstractRestTemplateFactory {

	/**
	 * Nothing is cached: two calls with the same credentials give two independent templates, each
	 * with its own client.
	 */
	public RestTemplate getTemplate(String username, String password) {
		RestTemplate template = new RestTemplate();
		template.setRequestFactory(this.requestFactory(username, password));
		template.setMessageConverters(messageConverters);
		template.setErrorHandler(restResponseErrorHandler);
		return template;
	}

	/**
	 * Unlike the pooled factory, no shared connection manager is set here, so each template's
	 * client is separate.
	 */
	private HttpClient httpClient(String username, String password) {
		HttpClientBuilder builder = commonHttpClientBuilder(username, password);
		return builder.build();
	}

	private ClientHttpRequestFactory requestFactory(String username, String password) {

		HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(
				this.httpClient(username, password)) {
			@Override
			protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri) {
				// The cached scheme is keyed by the scheme, host and port of this request's URI,
				// so only that target receives the credentials preemptively.
				HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
				// Create AuthCache instance
				AuthCache authCache = new BasicAuthCache();
				// Generate BASIC scheme object and add it to the local
				// auth cache
				BasicScheme basicAuth = new BasicScheme(Consts.UTF_8);
				authCache.put(targetHost, basicAuth);
				// Add AuthCache to the execution context
				HttpClientContext localContext = new HttpClientContext();
				localContext.setAttribute(HttpClientContext.AUTH_CACHE, authCache);
				return localContext;
			}
		};

		// false streams the body straight to the connection instead of copying it into memory
		// first, so large uploads need not fit in memory.
		factory.setBufferRequestBody(false);

		return factory;
	}

}
