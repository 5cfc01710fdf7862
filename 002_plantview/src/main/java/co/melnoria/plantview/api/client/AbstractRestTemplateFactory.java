/*
 * Assembles Apache HttpClient builders and Spring message converters for REST templates from
 * RestServiceConfig. commonHttpClientBuilder drives the steps: it derives an optional proxy host,
 * picks a route planner, fills one credentials provider with target and proxy credentials, chooses
 * auth schemes by credential type and sets the timeouts. Proxy details are logged while
 * logProxyConfig is true, and the first builder call clears it. The timeout settings are logged
 * once, through a compare-and-set flag. afterPropertiesSet prepares the converter list once the
 * ObjectMapper has been injected.
 */
package co.melnoria.plantview.api.client;

import co.melnoria.components.ssl.HttpClientSSLUtils;
import co.melnoria.plantview.config.api.RestServiceConfig;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

public class AbstractRestTemplateFactory implements InitializingBean{

  protected static final Logger logger =
      LoggerFactory.getLogger(AbstractRestTemplateFactory.class);

  public static final String DOMAIN_SEPARATOR = "\\";

  @Autowired
  protected RestServiceConfig restConfig;

  @Autowired
  protected RestResponseErrorHandler restResponseErrorHandler;

  @Autowired
  protected ObjectMapper objectMapper;

  /**
   * Stays true until the first commonHttpClientBuilder call has built its route planner and proxy
   * credentials, and gates the proxy logging in both.
   */
  private AtomicBoolean logProxyConfig = new AtomicBoolean(true);

  /**
   * Cleared by the first httpRequestConfig call.
   */
  private AtomicBoolean logHttpParamters = new AtomicBoolean(true);

  protected List<HttpMessageConverter<?>> messageConverters;


  protected HttpClientBuilder commonHttpClientBuilder(String username, String password) {
    HttpHost httpProxy = buildHttpProxy();
    HttpRoutePlanner routePlanner = buildRoutePlanner(httpProxy);
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    // Target credentials are scoped to the configured target host and port, and they are set only
    // when both username and password are non-null. A call with null values gets none.
    if (username != null && password != null) {
      credentialsProvider.setCredentials(new AuthScope(restConfig.targetHost(), restConfig.targetPort()),
          new UsernamePasswordCredentials(username, password));
    }
    Credentials proxyCredentials = null;
    // Proxy credentials are looked up only when a proxy is configured, and they are stored under
    // the proxy's own auth scope.
    if (Objects.nonNull(httpProxy)) {
      proxyCredentials = buildProxyHttpCredentials();
    }
    if (Objects.nonNull(proxyCredentials)) {
      credentialsProvider.setCredentials(new AuthScope(httpProxy), proxyCredentials);
    }
    // NTLM is offered only when the proxy credentials are NTCredentials; in every other case,
    // including no proxy, only Basic and Digest are registered.
    Registry<AuthSchemeProvider> proxyAuthStrategy = buildAuthSchemeRegistry(proxyCredentials);
    RequestConfig requestConfig = httpRequestConfig(httpProxy);
    // The flag is cleared only after buildRoutePlanner and buildProxyHttpCredentials have checked
    // it. The first client built therefore logs the proxy settings and later ones stay quiet;
    // moving this line earlier would suppress that log entirely.
    logProxyConfig.set(false);
    HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig)
        .setRoutePlanner(routePlanner).setDefaultCredentialsProvider(credentialsProvider)
        .setDefaultAuthSchemeRegistry(proxyAuthStrategy);
    // When the sslTrustAll setting is on, connections use the socket factory from
    // HttpClientSSLUtils instead of the builder's default.
    if (restConfig.sslTrustAll()) {
      builder.setSSLSocketFactory(HttpClientSSLUtils.sslTrustAllConnectionFactory());
    }
    return builder;
  }


  /**
   * Returns null when the config has no proxy credentials.
   */
  protected Credentials buildProxyHttpCredentials() {
    Credentials credentials = null;
    if (restConfig.hasProxyCredentials()) {

      int domainIdx = restConfig.proxyUsername().indexOf(DOMAIN_SEPARATOR);
      if (domainIdx > -1) {
        String user = restConfig.proxyUsername().substring(domainIdx + 1);
        String domain = restConfig.proxyUsername().substring(0, domainIdx);
        // Null when the local host name cannot be resolved, which leaves the NTLM workstation
        // unset.
        String host = getComputerName();
        credentials = new NTCredentials(user, restConfig.proxyPassword(), host, domain);
        if (logProxyConfig.get()) {
          logger.info("HTTP proxy domain=" + domain);
          logger.info("HTTP proxy user=" + user);
          logger.info("HTTP proxy password=[PROTECTED]" + restConfig.proxyPassword().length());
          logger.info("HTTP proxy workstation=" + host);
          logger.info("NTLM credentials provided");
        }
      } else {
        credentials = new UsernamePasswordCredentials(restConfig.proxyUsername(), restConfig.proxyPassword());
        if (logProxyConfig.get()) {
          logger.info("HTTP proxy username=" + restConfig.proxyUsername());
          logger.info("HTTP proxy password=[PROTECTED]" + restConfig.proxyPassword().length());
          logger.info("UsernamePassword credentials provided");
        }
      }
    }
    return credentials;
  }

  protected String getComputerName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return null;
    }
  }

  protected RequestConfig httpRequestConfig(HttpHost httpProxy) {
    RequestConfig.Builder builder = RequestConfig.custom()
            .setConnectionRequestTimeout(restConfig.connectionRequestTimeout())
            .setConnectTimeout(restConfig.connectionTimeout())
            .setSocketTimeout(restConfig.socketTimeout());


    // compareAndSet lets exactly one caller log the timeouts, even when several clients are built
    // concurrently.
    if (logHttpParamters.compareAndSet(true, false)) {
      logger.info("HTTPClient.SocketTimeout: " + restConfig.socketTimeout());
      logger.info("HTTPClient.ConnectionTimeout: " + restConfig.connectionTimeout());
      logger.info("HTTPClient.ConnectionRequestTimeout: " + restConfig.connectionRequestTimeout());
      logger.info("HTTPClient.MaxTotalConnections: " + restConfig.maxTotalConnections());
      logger.info("HTTPClient.MaxConnectionsPerHost: "+ restConfig.maxConnectionsPerHost());
    }

    // Without a proxy the request config sets none, and routing is left to the route planner.
    if (Objects.nonNull(httpProxy)) {
      builder.setProxy(httpProxy);
    }
    return builder.build();
  }

  protected HttpHost buildHttpProxy() {
    HttpHost httpProxy = null;
    // Returns null when no proxy is configured, and callers then use system-default routing and no
    // proxy credentials.
    if (restConfig.hasProxyConfig()) {
      httpProxy = new HttpHost(restConfig.proxyHost(), Integer.valueOf(restConfig.proxyPort()));
    }
    return httpProxy;
  }

  protected HttpRoutePlanner buildRoutePlanner(HttpHost httpProxy) {
    HttpRoutePlanner routePlanner = null;
    if (Objects.nonNull(httpProxy)) {
      routePlanner = new DefaultProxyRoutePlanner(httpProxy);
      if (logProxyConfig.get()) {
        logger.info("HTTP proxy hostname=" + restConfig.proxyHost());
        logger.info("HTTP proxy port    =" + restConfig.proxyPort());
      }
    } else {
      // With no configured proxy, the JVM's default ProxySelector decides routing, so system proxy
      // settings still apply.
      routePlanner = new SystemDefaultRoutePlanner(ProxySelector.getDefault());
      if (logProxyConfig.get()) {
        logger.info("HTTP proxy system default");
      }
    }
    return routePlanner;
  }

  protected Registry<AuthSchemeProvider> buildAuthSchemeRegistry(Credentials proxyCredentials) {
    Registry<AuthSchemeProvider> registry = null;

    if (Objects.nonNull(proxyCredentials) && proxyCredentials instanceof NTCredentials) {
      registry = RegistryBuilder.<AuthSchemeProvider>create()
          .register("NTLM", new NTLMSchemeFactory())
          .register("Basic", new BasicSchemeFactory())
          .register("Digest", new DigestSchemeFactory())
          .build();
    } else {
      registry = RegistryBuilder.<AuthSchemeProvider>create()
          .register("Basic", new BasicSchemeFactory())
          .register("Digest", new DigestSchemeFactory())
          .build();
    }

    return registry;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // The list is built here rather than in a field initializer because the injected ObjectMapper
    // is only available after injection. A RestTemplate tries converters in list order, so the
    // form, byte-array, resource and string converters are consulted before Jackson.
    messageConverters = new LinkedList<>();
    FormHttpMessageConverter converter = new FormHttpMessageConverter();
    ByteArrayHttpMessageConverter converter1 = new ByteArrayHttpMessageConverter();
    ResourceHttpMessageConverter converter2 = new ResourceHttpMessageConverter();
    StringHttpMessageConverter converter3 = new StringHttpMessageConverter();
    MappingJackson2HttpMessageConverter jackson2HttpMessageConverter = new MappingJackson2HttpMessageConverter();
    jackson2HttpMessageConverter.setObjectMapper(objectMapper);
    messageConverters.add(converter);
    messageConverters.add(converter1);
    messageConverters.add(converter2);
    messageConverters.add(converter3);
    messageConverters.add(jackson2HttpMessageConverter);
  }

}
