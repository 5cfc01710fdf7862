/*
 * Fetches a project's storage element list from the remote storage API and its file list from the
 * storage server, and loads both into LocalProjectCache. cacheStorageProjectElements clears the
 * project's storage caches, stores the element list, and then stores the file list if asked. The
 * file listing reads the storage project back from the cache, so the element list must be stored
 * first. Remote failures become ProjectStateChangedException or ProjectIOGenericException, and
 * offline access is passed to Utils.handleNetworkAccessException.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.ApiCodeSeries;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusContextHolder;
import co.melnoria.plantview.api.client.storage.StorageApi;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectIOGenericException;
import co.melnoria.plantview.local.components.exceptions.ProjectStateChangedException;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.storage.StorageApiClient;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.util.Utils;
import co.melnoria.storage.components.ProjectStorageManager;
import co.melnoria.storage.components.entries.FileEntry;
import co.melnoria.storage.components.exceptions.StorageFileNotFoundException;
import co.melnoria.storage.domain.StorageElementListWrapper;
import co.melnoria.storage.domain.StorageProject;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StorageProjectService {
  protected static final Logger logger = LoggerFactory.getLogger(StorageProjectService.class);

  @Autowired
  private ApiCodeDecoder apiCodeDecoder;

  @Autowired
  private StorageApi storageApi;

  @Autowired
  private StorageApiClient storageApiClient;

  @Autowired
  private LocalProjectCache localProjectCache;

  @Autowired
  private LocalMessages messages;

  /**
   * Caches the element list only, without the file list.
   */
  public LocalProjectCache cacheStorageProjectElements(String partitionKey, String projectId) {
    return cacheStorageProjectElements(partitionKey, projectId, false);
  }

  public LocalProjectCache cacheStorageProjectElements(String partitionKey, String projectId,
                                                       boolean fileList) {
    // Caches are cleared before listing, so if the listing throws, nothing is put back for this
    // project.
    localProjectCache.clearStorageCaches(partitionKey, projectId);
    StorageElementListWrapper elements = listStorageElement(partitionKey, projectId);
    // Must come before listStorageFile below, which reads the storage project from the cache.
    localProjectCache.putStorageProject(partitionKey, elements.getStorageProject(), elements.getElements());

    if (fileList) {
      List<FileEntry> files = listStorageFile(partitionKey, projectId);
      localProjectCache.putStorageFileList(partitionKey, projectId, files);
    }
    return localProjectCache;
  }

  public StorageElementListWrapper listStorageElement(String partitionKey, String projectId) {
    NetworkStatus networkStatus = NetworkStatusContextHolder.getNetworkStatus();
    // Only online access calls the API; the cached project is fetched solely to build the log
    // context string.
    if (networkStatus.isOnline()) {
      ProjectMerged project = localProjectCache.getProject(partitionKey, projectId);
      String current = "list storage elements - " + project.cloudPrettyPrinted();
      ResponseWrapper<StorageElementListWrapper> elementsResponse = storageApi.getElementList(partitionKey, projectId);

      // Responses are handled in order. Success returns the payload. A project-state-changed code
      // throws ProjectStateChangedException. A credentials code throws with the decoded API
      // message, or with the generic localized one when decoding yields null. Any other response
      // logs status, code and message and throws the generic message.
      if (ResponeStatus.isOK(elementsResponse)) {
        return elementsResponse.getResponse();

      } else if (ApiCodeSeries.isProjectStateChangedError(elementsResponse.getCode())) {
        throw new ProjectStateChangedException();

      } else if (ApiCodeSeries.isCredentialsError(elementsResponse.getCode())) {
        logger.error(current);
        logger.error(elementsResponse.getCode() + ": " + elementsResponse.getMessage());
        String message = apiCodeDecoder.decodeMessage(elementsResponse);
        throw new ProjectIOGenericException(message == null ? messages.projectIOGenericException() : message);
      } else {
        logger.error(current);
        logger.error("status=" + elementsResponse.getStatus() + ", code=" + elementsResponse.getCode() +
                ", message=" + elementsResponse.getMessage());
        throw new ProjectIOGenericException(messages.projectIOGenericException());
      }

    } else {
      // Offline: delegates to Utils.handleNetworkAccessException, and if that returns normally,
      // this method returns null.
      Utils.handleNetworkAccessException(networkStatus);
      return null;
    }
  }

  /**
   * Reads the storage project from the cache, so putStorageProject must already have run for this
   * project.
   */
  public List<FileEntry> listStorageFile(String partitionKey, String projectId) {
    StorageProject storageProject = localProjectCache.getStorageProject(partitionKey, projectId);
    return listStorageFile(partitionKey, projectId, storageProject);
  }

  public List<FileEntry> listStorageFile(String partitionKey, String projectId,
                                         StorageProject storageProject) {
    // Starts empty and is replaced only when the listing succeeds, since every failure below
    // throws.
    List<FileEntry> files = Collections.emptyList();

    ProjectStorageManager storageManager = storageApiClient.getProjectStorageManager(partitionKey, storageProject);
    try {
      // Keeps only the entries whose isFile is true.
      files = storageManager.listProjectFileFiltered(e -> e.isFile());

    } catch (Throwable t) {
      // A StorageFileNotFoundException gets its own message without the original cause attached;
      // every other Throwable is wrapped with the cause kept.
      if (t instanceof StorageFileNotFoundException)
        throw new ProjectIOGenericException("Storage Server - project folder data path not found: "
                + ThrowableUtils.resolveCauseMessage(t));

      throw new ProjectIOGenericException("Storage Server: " + ThrowableUtils.resolveCauseMessage(t), t);
    }

    return files;
  }
}
