/*
 * Base class for REST API clients that send every request through a RestTemplate chosen by
 * partition key and return the reply as a ResponseWrapper. The get/post/put/delete helpers resolve
 * their suppliers, wrap any body with the workspace headers and all end in the final exchange
 * overload. That overload picks the template, prefixes the configured target URL and turns a
 * RestClientErrorException into an error-carrying wrapper. Templates are cached per partition key,
 * either built lazily from the stored identity or replaced when an IdentitySynchEvent arrives.
 * init fills clientVersion, which the workspace-version header sends on every request.
 */
package co.melnoria.plantview.api.client;

import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.session.ClientIdentifierService;
import co.melnoria.plantview.config.api.RestServiceConfig;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.events.IdentitySynchEvent;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.SecurityEncoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractApi {

  @Autowired
  private IdentityService identityService;

  @Autowired
  private RestServiceConfig restServiceConfig;

  @Autowired
  private SecurityEncoder securityEncoder;

  @Autowired
  private HttpPooledRestTemplateFactory pooledRestTemplateFactory;

  @Autowired
  protected ClientIdentifierService identifierService;

  @Autowired
  private LocalMessages messages;

  protected String clientVersion;

  /**
   * All threads share this map, and it is synchronized so that computeIfAbsent and the listener's
   * put cannot corrupt it. Keys are partition keys (the listener stores account ids) plus the
   * fixed key "common" for the template without credentials.
   */
  protected Map<String, RestTemplate> restTamplateCache = Collections.synchronizedMap(new HashMap<>());

  /**
   * This is a plain concatenation with no separator handling, so either the base URL or the
   * endpoint must supply the slash between them.
   */
  protected String endpointURL(String endPoint) {
    return restServiceConfig.targetURL().concat(endPoint);
  }

  protected String targetURL(String contextPath) {
    return restServiceConfig.targetURL(contextPath);
  }

  /**
   * On first use the template is built from the identity's username and decoded password. If no
   * identity matches, the function returns null, which computeIfAbsent does not store, so the
   * lookup repeats on every later call and null is returned.
   */
  protected RestTemplate template(final String partitionKey) {
    return restTamplateCache.computeIfAbsent(partitionKey, key -> {
      Identity identity = identityService.selectIdentity(partitionKey);
      if (identity != null) {
        return template(identity.getUsername(), securityEncoder.decode(identity.getPassword()));
      } else {
        return null;
      }
    });
  }

  protected RestTemplate templateWithoutCredentials() {
    // All calls without credentials share one template cached under "common", built by passing a
    // null username and password to the factory.
    return restTamplateCache.computeIfAbsent("common", key -> template(null, null));
  }

  protected RestTemplate template(String username, String password) {
    return pooledRestTemplateFactory.getTemplate(username, password);
  }


  /**
   * The Supplier overloads evaluate the URL (and the body) once, at call time, and then delegate
   * to the String overloads.
   */
  protected <T> ResponseWrapper<T> get(String partitionKey,Supplier<String> url,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {
    return get(partitionKey, url.get(), responseType);
  }

  protected <T> ResponseWrapper<T> get(String partitionKey, String url,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {
    return exchange(partitionKey, HttpMethod.GET, url, responseType);
  }

  protected <T, B> ResponseWrapper<T> post(String partitionKey, Supplier<String> url, Supplier<B> body,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {
    return post(partitionKey, url.get(), body.get(), responseType);
  }

  protected <T, B> ResponseWrapper<T> post(String partitionKey, String url, B body,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {
      // The body is always wrapped, even when null, which gives an entity with a null body and the
      // workspace headers.
      return exchange(partitionKey, HttpMethod.POST, url, buildRequestEntity(body), responseType);
  }

  protected <T, B> ResponseWrapper<T> put(String partitionKey, Supplier<String> url, Supplier<B> body,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {
    return put(partitionKey, url.get(), body.get(), responseType);
  }

  protected <T, B> ResponseWrapper<T> put(String partitionKey, String url, B body,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {
      return exchange(partitionKey, HttpMethod.PUT, url, buildRequestEntity(body), responseType);
  }

  protected <T> ResponseWrapper<T> delete(String partitionKey, Supplier<String> url,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {
    return delete(partitionKey, url.get(), responseType);
  }

  protected <T> ResponseWrapper<T> delete(String partitionKey, String url,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {
      return exchange(partitionKey, HttpMethod.DELETE, url, responseType);
  }

  protected <T> ResponseWrapper<T> exchange(String partitionKey,
      HttpMethod method, String url,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {
    // The cast to Object selects the generic body overload rather than the HttpEntity one. There a
    // null body becomes a null entity, which the final overload replaces with an entity that
    // carries only headers.
    return exchange(partitionKey, method, url, (Object)null, responseType);
  }

  protected <T, B> ResponseWrapper<T> exchange(String partitionKey,
      HttpMethod method, String url,
      Supplier<B> body,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {
    return exchange(partitionKey, method, url, body.get(), responseType);
  }

  protected <T, B> ResponseWrapper<T> exchange(String partitionKey,
      HttpMethod method, String url, B body,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {
    // A non-null body gets the workspace headers. Null maps to a null entity so that the final
    // overload can supply its default entity with headers only.
    return exchange(partitionKey, method, url, Optional.ofNullable(body).map(this::buildRequestEntity).orElse(null), responseType);
  }

  protected <T> ResponseWrapper<T> exchange(String partitionKey,
      HttpMethod method, String url, HttpEntity<?> entity,
      ParameterizedTypeReference<ResponseWrapper<T>> responseType) {

    // Null arguments fail fast with a NullPointerException, before any template lookup or network
    // call.
    Objects.requireNonNull(partitionKey, "partition key cannot be null");
    Objects.requireNonNull(method, "http method be null");
    Objects.requireNonNull(url, "url cannot be null");

    RestTemplate restTemplate = template(partitionKey);
    ResponseEntity<ResponseWrapper<T>> responseEntity = null;
    try {
      // The base URL is prefixed here, so callers pass only the endpoint path.
      responseEntity = restTemplate.exchange(endpointURL(url), method,
          Optional.<HttpEntity<?>>ofNullable(entity).orElseGet(this::buildRequestEntity),
          responseType);
    }catch (RestResponseErrorHandler.RestClientErrorException c) {
      // Error replies come back as a wrapper built from the exception's ResponseBase, so callers
      // check the code instead of catching. Other exceptions propagate.
      return new ResponseWrapper<>(c.getResponseBase());
    }
    return responseEntity.getBody();
  }

  protected <T> HttpEntity<T> buildRequestEntity(T body) {
    return buildRequestEntity(body, buildClientIdHeaders());
  }

  protected <T> HttpEntity<T> buildRequestEntity(T body, HttpHeaders headers) {
    return new HttpEntity<>(body, addClientIdHeaders(headers));
  }

  protected HttpEntity<?> buildRequestEntity() {
    return buildRequestEntity(buildClientIdHeaders());
  }

  protected HttpEntity<?> buildRequestEntity(HttpHeaders headers) {
    return new HttpEntity<>(addClientIdHeaders(headers));
  }

  protected HttpHeaders buildClientIdHeaders() {
    return addClientIdHeaders(new HttpHeaders());
  }

  /**
   * The same headers object is changed and returned, and a null argument comes back unchanged with
   * nothing added. The version value is whatever init stored, which is null before init runs.
   */
  protected HttpHeaders addClientIdHeaders(HttpHeaders headers) {
    if (headers != null) {
      headers.set("workspace-id", identifierService.getIdentifier().getId());
      headers.set("workspace-version", clientVersion);
    }
    return headers;
  }


  @EventListener
  public void onApplicationEvent(IdentitySynchEvent event) {
    // This overwrites the cached template for the identity's account with one built from the
    // synchronized credentials, so later requests for that partition use them without waiting for
    // a cache miss.
    Identity identity = event.getIdentity();
    RestTemplate restTemplate =
        template(identity.getUsername(), securityEncoder.decode(identity.getPassword()));
    restTamplateCache.put(identity.getAccountId(), restTemplate);

  }

  @PostConstruct
  public void init() {
    // The build version is read once after injection and is then sent with every request.
    clientVersion = messages.getMessage("plantview.build");
  }

  public String getClientVersion() {
    return clientVersion;
  }

}
