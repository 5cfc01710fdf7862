/*
 * Adapts the raw storage REST client into StorageApiResponse results and storage manager objects.
 * Each element operation calls the matching StorageApi method, puts the payload in the body when
 * the status is OK and otherwise hands the failing response to decodeApiResponse, which copies the
 * code and picks a user-facing message. Storage managers are built in two steps: getStorageManager
 * fetches protocol-specific settings and wraps them, and getProjectStorageManager binds that
 * manager to one project. A settings failure surfaces as StorageManagerUnavailableException
 * carrying the decoded response.
 */
package co.melnoria.plantview.api.client.storage;

import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.ApiCodeSeries;
import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.storage.StorageApiClient;
import co.melnoria.plantview.local.components.storage.exceptions.StorageManagerUnavailableException;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.storage.components.ProjectStorageManager;
import co.melnoria.storage.components.StorageManager;
import co.melnoria.storage.components.dropbox.DropboxProjectStorageManager;
import co.melnoria.storage.components.dropbox.DropboxStorageManager;
import co.melnoria.storage.components.ftp.FTPProjectStorageManager;
import co.melnoria.storage.components.ftp.FTPStorageManager;
import co.melnoria.storage.components.sftp.SFTPProjectStorageManager;
import co.melnoria.storage.components.sftp.SFTPStorageManager;
import co.melnoria.storage.domain.DropboxSettings;
import co.melnoria.storage.domain.FTPSettings;
import co.melnoria.storage.domain.SFTPSettings;
import co.melnoria.storage.domain.Storage;
import co.melnoria.storage.domain.StorageElement;
import co.melnoria.storage.domain.StorageElementListWrapper;
import co.melnoria.storage.domain.StorageProject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StorageApiClientImpl implements StorageApiClient {

    protected static final Logger logger = LoggerFactory.getLogger(StorageApiClientImpl.class);

    @Autowired
    NetworkMonitor networkMonitor;

    @Autowired
    ApiCodeDecoder apiCodeDecoder;

    @Autowired
    StorageApi storageApi;

    @Autowired
    LocalProjectCache localProjectCache;

    @Autowired
    LocalMessages messages;

    @Override
    public StorageApiResponse getElementList(String partitionKey, String projectId) {
        String current = "list element projectId=" + projectId;
        StorageApiResponse apiResponse = new StorageApiResponse();
        ResponseWrapper<StorageElementListWrapper> response = storageApi.getElementList(partitionKey, projectId);
        if (!ResponeStatus.isOK(response)) {
            decodeApiResponse(apiResponse, response, current);
        } else {
            apiResponse.setBody(response.getResponse().getElements());
        }
        return apiResponse;
    }

    @Override
    public StorageApiResponse storeElement(String partitionKey, StorageElement element) {
        // Built from element.getId(), so element must be non-null before any request is made.
        String current = "store element=" + element.getId();
        StorageApiResponse apiResponse = new StorageApiResponse();
        ResponseWrapper<StorageElement> response = storageApi.storeElement(partitionKey, element);
        if (ResponeStatus.isOK(response)) {
            apiResponse.setBody(response.getResponse());
        } else {
            decodeApiResponse(apiResponse, response, current);
        }
        return apiResponse;
    }

    @Override
    public StorageApiResponse retrieveElement(String partitionKey, StorageElement element) {
        String current = "retrieve element=" + element.getId();
        StorageApiResponse apiResponse = new StorageApiResponse();
        ResponseBase response = storageApi.retrieveElement(partitionKey, element);
        if (!ResponeStatus.isOK(response)) {
            decodeApiResponse(apiResponse, response, current);
        }
        return apiResponse;
    }

    @Override
    public StorageApiResponse cleanElement(String partitionKey, StorageElement element) {
        String current = "clean element=" + element.getId();
        StorageApiResponse apiResponse = new StorageApiResponse();
        ResponseBase response = storageApi.cleanElement(partitionKey, element);
        if (!ResponeStatus.isOK(response)) {
            decodeApiResponse(apiResponse, response, current);
        }
        return apiResponse;
    }

    @Override
    public StorageApiResponse canStoreElement(String partitionKey, StorageElement element) {
        String current = "can store element=" + element.getId();
        StorageApiResponse apiResponse = new StorageApiResponse();
        ResponseWrapper<Boolean> canStoreResponse = storageApi.canStoreElement(partitionKey, element);
        if (ResponeStatus.isOK(canStoreResponse)) {
            apiResponse.setBody(canStoreResponse.getResponse());
        } else {
            decodeApiResponse(apiResponse, canStoreResponse, current);
        }
        return apiResponse;
    }

    @Override
    public StorageApiResponse canRetrieveElement(String partitionKey, StorageElement element) {
        String current = "can retrieve element=" + element.getId();
        StorageApiResponse apiResponse = new StorageApiResponse();
        ResponseWrapper<Boolean> canRetrieveResponse = storageApi.canRetrieveElement(partitionKey, element);
        if (ResponeStatus.isOK(canRetrieveResponse)) {
            apiResponse.setBody(canRetrieveResponse.getResponse());
        } else {
            decodeApiResponse(apiResponse, canRetrieveResponse, current);
        }
        return apiResponse;
    }

    @Override
    public ProjectStorageManager getProjectStorageManager(String partitionKey, StorageProject project) {
        StorageManager storageManager  = getStorageManager(partitionKey, project.getStorage());
        switch (project.getStorage().getProtocol()) {
        case FTP:
            return new FTPProjectStorageManager(project, (FTPStorageManager)storageManager);
        case SFTP:
            return new SFTPProjectStorageManager(project, (SFTPStorageManager)storageManager);
        case DROPBOX:
            return new DropboxProjectStorageManager(project, (DropboxStorageManager)storageManager);
        case ROOT_MANAGED:
            throw new UnsupportedOperationException();
        default:
            throw new StorageManagerUnavailableException();
        }
    }

    @Override
    public StorageManager getStorageManager(String partitionKey, Storage storage) {
        // Logging context keyed by company id, since settings are fetched per company and
        // protocol.
        String current = "storage settings=" + storage.getCompanyId();
        StorageApiResponse apiResponse = new StorageApiResponse();
        switch (storage.getProtocol()) {
        case FTP:
            ResponseWrapper<FTPSettings> ftpSettings = storageApi.ftpSettings(partitionKey, storage);
            if (ResponeStatus.isOK(ftpSettings)) {
                return new FTPStorageManager(storage, ftpSettings.getResponse());
            } else {
                decodeApiResponse(apiResponse, ftpSettings, current);
            }
            break;
        case SFTP:
            ResponseWrapper<SFTPSettings> sftpSettings = storageApi.sftpSettings(partitionKey, storage);
            if (ResponeStatus.isOK(sftpSettings)) {
                return new SFTPStorageManager(storage, sftpSettings.getResponse());
            } else {
                decodeApiResponse(apiResponse, sftpSettings, current);
            }
            break;
        case DROPBOX:
            ResponseWrapper<DropboxSettings> dbxSettings = storageApi.dbxSettings(partitionKey, storage);
            if (ResponeStatus.isOK(dbxSettings)) {
                return new DropboxStorageManager(storage, dbxSettings.getResponse());
            } else {
                decodeApiResponse(apiResponse, dbxSettings, current);
            }
            break;
        case ROOT_MANAGED:
            throw new UnsupportedOperationException();
        default:
            // A protocol outside the listed cases also reaches the final throw, with apiResponse
            // still holding no code or message.
            break;
        }
        throw new StorageManagerUnavailableException(apiResponse);
    }

    /**
     * Copies the server code unchanged, then picks the message by the first matching code series,
     * in this order: project-state changes use the server message or, when it is null or empty, a
     * localized fallback; clean-active errors pass the server message through as is, even if null;
     * credential, license and client-session errors use the decoder's text, falling back to the
     * generic localized I/O message when it yields null; any other code is logged and gets the
     * generic message.
     */
    protected void decodeApiResponse(StorageApiResponse apiResponse, ResponseBase response, String current) {
        apiResponse.setCode(response.getCode());
        if (ApiCodeSeries.isProjectStateChangedError(response.getCode())) {
            if (response.getMessage() == null || response.getMessage().isEmpty()) {
                apiResponse.setMessage(messages.storageProjectStateChangedError());
            } else {
                apiResponse.setMessage(response.getMessage());
            }
        } else if (ApiCodeSeries.isProjectStorageCleanActiveError(response.getCode())) {
            apiResponse.setMessage(response.getMessage());
        } else if (ApiCodeSeries.isCredentialsError(response.getCode())
                || ApiCodeSeries.isLicenseError(response.getCode())
                || ApiCodeSeries.isClientSessionError(response.getCode())) {
            String message = apiCodeDecoder.decodeMessage(response);
            apiResponse.setMessage(message == null ? messages.storageProjectIOGenericException() : message);
        } else {
            // Only unclassified codes are logged: first the operation context, then status, code
            // and raw message on one line.
            logger.error(current);
            logger.error("status=" + response.getStatus() + ", code=" + response.getCode() + ", message=" + response.getMessage());
            apiResponse.setMessage(messages.storageProjectIOGenericException());
        }
    }
}
