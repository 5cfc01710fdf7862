/*
 * Import hooks for storage elements, keyed by the import's partition key. Before the import a
 * bucket element backup is declared. After it, new storage elements are inserted and then changed
 * ones updated. In finallyHandle the backup is dropped.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.repository.LocalStorageRepository;
import co.melnoria.projects.data.movement.DataImportContext;
import co.melnoria.projects.data.movement.ImportHandlerAdapter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalStorageElementImportHandler extends ImportHandlerAdapter {
	
	@Autowired
	private LocalStorageRepository repository;
	
	@Override
  public boolean preHandle(DataImportContext dataImportContext) {
    repository.storageElementDeclareBucketElementBackup(dataImportContext.getPartitionKey());
    // Always returns true.
    return true;
  }
	
  @Override
  public void postHandle(DataImportContext dataImportContext) {
  	repository.storageElementInsertNew(dataImportContext.getPartitionKey());
  	repository.storageElementUpdateChanged(dataImportContext.getPartitionKey());
  }

  @Override
  public void finallyHandle(DataImportContext dataImportContext) {
    // Takes no partition key, unlike the other two steps.
    repository.storageElementDropBucketElementBackup();
  }
	
}
