/*
 * Download variant of the storage service. It supplies AbstractStorageService with the download
 * engine and the task name "RETRIEVE", then delegates to the inherited run. One overload builds a
 * StorageRequest from element ids and a smart flag.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.storage.engine.StorageRequest;
import co.melnoria.plantview.local.components.storage.engine.service.AbstractEngineService;
import co.melnoria.plantview.local.components.storage.engine.service.DownloadEngineService;
import co.melnoria.projects.domain.BaseBucketElement;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StorageDownloadService extends AbstractStorageService {

    @Autowired
    private DownloadEngineService downloadEngineService;


    @Override
    protected AbstractEngineService getEngineService() {
        return downloadEngineService;
    }

    @Override
    protected String getTaskName() {
        // StorageConsoleService compares against this exact name to pick the download context, so
        // the two must stay equal.
        return "RETRIEVE";
    }

    /**
     * Wraps the element ids and the smart flag in a request, then follows the same path as the
     * request-based overload.
     */
    public String runDownload(String partitionKey, String projectId, List<BaseBucketElement.BucketElementId> beids, boolean smart) {
        StorageRequest request = StorageRequest.builder()
                .addBeids(beids)
                .smart(smart)
                .build();

        return runDownload(partitionKey, projectId, request);
    }

    public String runDownload(String partitionKey, String projectId, StorageRequest request) {
        return run(partitionKey, projectId, request);
    }

}
