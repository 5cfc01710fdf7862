/*
 * Upload variant of AbstractStorageService. It supplies the UploadEngineService held in
 * downloadEngineService as the engine and "STORE" as the task name. Its runUpload methods pass a
 * StorageRequest to the inherited run, whose string result they return.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.storage.engine.StorageRequest;
import co.melnoria.plantview.local.components.storage.engine.service.AbstractEngineService;
import co.melnoria.plantview.local.components.storage.engine.service.UploadEngineService;
import co.melnoria.projects.domain.BaseBucketElement;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StorageUploadService extends AbstractStorageService {

  @Autowired
  private UploadEngineService downloadEngineService;

  @Override
  protected AbstractEngineService getEngineService() {
    return downloadEngineService;
  }

  @Override
  protected String getTaskName() {
    return "STORE";
  }

  /**
   * Builds the request from the element ids and the smart flag, then starts it.
   */
  public String runUpload(String partitionKey, String projectId, List<BaseBucketElement.BucketElementId> beids, boolean smart) {
    StorageRequest request = StorageRequest.builder().addBeids(beids).smart(smart).build();
    return runUpload(partitionKey, projectId, request);
  }

  public String runUpload(String partitionKey, String projectId, StorageRequest request) {
    return run(partitionKey, projectId, request);
  }
}
