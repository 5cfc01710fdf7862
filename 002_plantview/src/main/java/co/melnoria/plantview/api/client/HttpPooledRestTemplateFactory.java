/*
 * Builds RestTemplates that send BASIC credentials on the first request and that all share one
 * pooled connection manager sized from restConfig. Spring calls afterPropertiesSet once the
 * inherited fields are in place, and that call creates the pool. getTemplate(username, password)
 * depends on that pool existing, because httpClient hands it to every new client. Each call builds
 * a fresh template and also stores it in the shared template field. The no-argument getTemplate
 * returns that field, so it sees whichever user's template was built last.
 */
package co.melnoria.plantview.api.client;

import co.melnoria.components.ssl.HttpClientSSLUtils;

import java.net.URI;

import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Можно указывать максимальное колиство подключений на идентификатор и всего.
 */
@Service
public class HttpPooledRestTemplateFactory extends AbstractRestTemplateFactory implements InitializingBean {

    /**
     * Last template built by getTemplate(username, password); null until the first such call.
     */
    private RestTemplate template;

    /**
     * One pool is shared by every client this factory builds, so the connection limits apply to
     * all users together rather than per user.
     */
    private PoolingHttpClientConnectionManager httpConnectionManager;

    /**
     * Создает новый шаблон для пользователя, запоминает и возвращает его.
     */
    public RestTemplate getTemplate(String username, String password) {
        // Locking on this makes the assignment to template, its setup and the return a single
        // step, so a concurrent caller can't replace the field between building and returning.
        synchronized (this) {
            template = new RestTemplate();
            template.setRequestFactory(requestFactory(username, password));
            template.setMessageConverters(messageConverters);
            template.setErrorHandler(restResponseErrorHandler);
            return template;
        }
    }

    /**
     * Reads the shared field without locking and returns the most recently built template, or null
     * if getTemplate(username, password) has never run.
     */
    public RestTemplate getTemplate() {
        return template;
    }

    private HttpClient httpClient(String username, String password) {
        HttpClientBuilder builder = commonHttpClientBuilder(username, password);
        builder.setConnectionManager(httpConnectionManager);
        return builder.build();
    }

    private ClientHttpRequestFactory requestFactory(String username, String password) {

        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(
                httpClient(username, password)) {
            @Override
            protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri) {
                // Each request gets a new HttpClientContext whose auth cache already holds a BASIC
                // scheme for the request's scheme, host and port, so HttpClient sends credentials
                // up front instead of waiting for a 401 challenge.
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
        // Request bodies are copied into memory before sending, unlike
        // PreemptiveRestTemplateFactory, which streams them.
        factory.setBufferRequestBody(true);

        return factory;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The parent's setup runs first, before restConfig is read below.
        super.afterPropertiesSet();
        // With sslTrustAll the pool is built on the socket factory registry from
        // HttpClientSSLUtils.sslTrustAllRegistry; otherwise HttpClient's default registry is used.
        if (restConfig.sslTrustAll()) {
            logger.info("HTTP ssl trust=all");
            httpConnectionManager = new PoolingHttpClientConnectionManager(HttpClientSSLUtils.sslTrustAllRegistry());
        } else {
            httpConnectionManager = new PoolingHttpClientConnectionManager();
        }
        // maxTotalConnections caps the whole pool and maxConnectionsPerHost caps each route; for
        // example, 20 and 5 let four hosts each hold five connections at once.
        httpConnectionManager.setMaxTotal(restConfig.maxTotalConnections());
        httpConnectionManager.setDefaultMaxPerRoute(restConfig.maxConnectionsPerHost());
    }

}
