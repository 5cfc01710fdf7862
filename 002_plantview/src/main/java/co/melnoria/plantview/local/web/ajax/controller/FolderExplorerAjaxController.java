/*
 * Exposes two endpoints that hand a folder reference to FolderExplorerService.exploreFolder: a GET
 * with a project id in the path and a POST with a Bucket.BucketId in the JSON body. Both take the
 * partition key supplied through the PartitionKey argument annotation and answer ResponseBase.ok()
 * once the service call returns, while any exception from the service is left uncaught here.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.plantview.local.components.service.FolderExplorerService;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.Bucket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/controller/folderexplorer")
public class FolderExplorerAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(FolderExplorerAjaxController.class);

    @Autowired
    private FolderExplorerService folderExplorer;

    @ResponseBody
    @GetMapping("{projectId}")
    public ResponseBase openProjectFolder(@PathVariable String projectId,
            @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey) {
        // This uses the exploreFolder overload taking a project id string, whereas the bucket
        // endpoint below passes the BucketId object.
        folderExplorer.exploreFolder(partitionKey, projectId);
        return ResponseBase.ok();
    }

    @ResponseBody
    @PostMapping("bucket")
    public ResponseBase openElementFolder(@RequestBody Bucket.BucketId bucketId,
            @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey) {
        folderExplorer.exploreFolder(partitionKey, bucketId);
        return ResponseBase.ok();
    }
}
