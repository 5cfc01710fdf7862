/*
 * Client for the remote storage service: each method takes a partition key, gets the RestTemplate
 * for it, calls one endpoint and returns the decoded body. Errors raised as
 * RestResponseErrorHandler.RestClientErrorException are not rethrown but turned into a response
 * object holding that error's ResponseBase, so callers check a status for them instead of
 * catching. Requests use the inherited buildRequestEntity, with or without a body. The anonymous
 * ParameterizedTypeReference subclasses keep the generic wrapper type at runtime, so a body is
 * read as, for example, ResponseWrapper<StorageElement> rather than a raw type.
 */
package co.melnoria.plantview.api.client.storage;

import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.AbstractApi;
import co.melnoria.plantview.api.client.RestResponseErrorHandler;
import co.melnoria.storage.domain.DropboxSettings;
import co.melnoria.storage.domain.FTPSettings;
import co.melnoria.storage.domain.SFTPSettings;
import co.melnoria.storage.domain.Storage;
import co.melnoria.storage.domain.StorageElement;
import co.melnoria.storage.domain.StorageElementListWrapper;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class StorageApi extends AbstractApi {

    /**
     * Fetches one project's elements with GET, filling {projectId} from the argument; on a handled
     * client error the ResponseBase is wrapped in a new ResponseWrapper instead.
     */
    public ResponseWrapper<StorageElementListWrapper> getElementList(String partitionKey, String projectId) {
        RestTemplate restTemplate = template(partitionKey);
        ResponseEntity<ResponseWrapper<StorageElementListWrapper>> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(endpointURL("/storage/elements/{projectId}"), HttpMethod.GET, buildRequestEntity(),
                    new ParameterizedTypeReference<ResponseWrapper<StorageElementListWrapper>>() {},
                    projectId);
        } catch (RestResponseErrorHandler.RestClientErrorException c) {
            return new ResponseWrapper<>(c.getResponseBase());
        }
        // Reached only when exchange returned without the handled exception, so responseEntity has
        // been assigned here.
        return responseEntity.getBody();
    }

    /**
     * Posts the whole element to the store endpoint and returns the element the reply carries.
     */
    public ResponseWrapper<StorageElement> storeElement(String partitionKey, StorageElement ftpBucketElement) {
        RestTemplate restTemplate = template(partitionKey);
        ResponseEntity<ResponseWrapper<StorageElement>> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(endpointURL("/storage/store"), HttpMethod.POST, buildRequestEntity(ftpBucketElement),
                    new ParameterizedTypeReference<ResponseWrapper<StorageElement>>() {});
        } catch (RestResponseErrorHandler.RestClientErrorException c) {
            return new ResponseWrapper<>(c.getResponseBase());
        }
        return responseEntity.getBody();
    }

    /**
     * Posts only the element id, not the element, and reads a bare ResponseBase with no typed
     * payload; a handled client error's ResponseBase is returned directly without wrapping.
     */
    public ResponseBase retrieveElement(String partitionKey, StorageElement ftpBucketElement) {
        RestTemplate restTemplate = template(partitionKey);
        ResponseEntity<ResponseBase> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(endpointURL("/storage/retrieve"), HttpMethod.POST, buildRequestEntity(ftpBucketElement.getId()),
                    new ParameterizedTypeReference<ResponseBase>() {});
        } catch (RestResponseErrorHandler.RestClientErrorException c) {
            return c.getResponseBase();
        }
        return responseEntity.getBody();
    }

    /**
     * Same shape as retrieveElement against the clean endpoint: only the id is posted and a bare
     * ResponseBase comes back.
     */
    public ResponseBase cleanElement(String partitionKey, StorageElement ftpBucketElement) {
        RestTemplate restTemplate = template(partitionKey);
        ResponseEntity<ResponseBase> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(endpointURL("/storage/clean"), HttpMethod.POST, buildRequestEntity(ftpBucketElement.getId()),
                    new ParameterizedTypeReference<ResponseBase>() {});
        } catch (RestResponseErrorHandler.RestClientErrorException c) {
            return c.getResponseBase();
        }
        return responseEntity.getBody();
    }

    /**
     * Posts the full element to the extended store check and returns the Boolean answer in a
     * wrapper; canRetrieveElement below mirrors this for retrieval.
     */
    public ResponseWrapper<Boolean> canStoreElement(String partitionKey, StorageElement storageElement) {
        RestTemplate restTemplate = template(partitionKey);
        ResponseEntity<ResponseWrapper<Boolean>> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(endpointURL("/storage/can/store/extended"), HttpMethod.POST, buildRequestEntity(storageElement),
                    new ParameterizedTypeReference<ResponseWrapper<Boolean>>() {});
        } catch (RestResponseErrorHandler.RestClientErrorException c) {
            return new ResponseWrapper<>(c.getResponseBase());
        }
        return responseEntity.getBody();
    }

    public ResponseWrapper<Boolean> canRetrieveElement(String partitionKey, StorageElement storageElement) {
        RestTemplate restTemplate = template(partitionKey);
        ResponseEntity<ResponseWrapper<Boolean>> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(endpointURL("/storage/can/retrieve/extended"), HttpMethod.POST, buildRequestEntity(storageElement),
                    new ParameterizedTypeReference<ResponseWrapper<Boolean>>() {});
        } catch (RestResponseErrorHandler.RestClientErrorException c) {
            return new ResponseWrapper<>(c.getResponseBase());
        }
        return responseEntity.getBody();
    }

    /**
     * The three settings methods call one endpoint, filling {companyId} then {protocol} from the
     * storage in that order; only the expected body type differs, so the caller must pick the
     * method matching storage.getProtocol(), as StorageApiClientImpl.getStorageManager does.
     */
    public ResponseWrapper<FTPSettings> ftpSettings(String partitionKey, Storage storage) {
        RestTemplate restTemplate = template(partitionKey);
        ResponseEntity<ResponseWrapper<FTPSettings>> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(endpointURL("/storage/settings/{companyId}/{protocol}"),
                    HttpMethod.GET, buildRequestEntity(),
                    new ParameterizedTypeReference<ResponseWrapper<FTPSettings>>() {},
                    storage.getCompanyId(),
                    storage.getProtocol());
        } catch (RestResponseErrorHandler.RestClientErrorException c) {
            return new ResponseWrapper<>(c.getResponseBase());
        }
        return responseEntity.getBody();
    }

    /**
     * Same request as ftpSettings, with the body read as SFTP settings.
     */
    public ResponseWrapper<SFTPSettings> sftpSettings(String partitionKey, Storage storage) {
        RestTemplate restTemplate = template(partitionKey);
        ResponseEntity<ResponseWrapper<SFTPSettings>> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(endpointURL("/storage/settings/{companyId}/{protocol}"),
                    HttpMethod.GET, buildRequestEntity(),
                    new ParameterizedTypeReference<ResponseWrapper<SFTPSettings>>() {},
                    storage.getCompanyId(),
                    storage.getProtocol());
        } catch (RestResponseErrorHandler.RestClientErrorException c) {
            return new ResponseWrapper<>(c.getResponseBase());
        }
        return responseEntity.getBody();
    }

    /**
     * Same request again, with the body read as Dropbox settings.
     */
    public ResponseWrapper<DropboxSettings> dbxSettings(String partitionKey, Storage storage) {
        RestTemplate restTemplate = template(partitionKey);
        ResponseEntity<ResponseWrapper<DropboxSettings>> responseEntity = null;
        try {
            responseEntity = restTemplate.exchange(endpointURL("/storage/settings/{companyId}/{protocol}"),
                    HttpMethod.GET, buildRequestEntity(),
                    new ParameterizedTypeReference<ResponseWrapper<DropboxSettings>>() {},
                    storage.getCompanyId(),
                    storage.getProtocol());
        } catch (RestResponseErrorHandler.RestClientErrorException c) {
            return new ResponseWrapper<>(c.getResponseBase());
        }
        return responseEntity.getBody();
    }
}
