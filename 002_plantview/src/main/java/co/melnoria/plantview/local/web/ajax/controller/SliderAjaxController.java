/*
 * Resolves the slider configuration for one bucket element of a project. The handler loads the
 * merged project from LocalProjectCache by partition key and project id. It builds a
 * BucketElementId from the project id and the two hashes. It then passes these, with the origin
 * and its payload, to SliderService.resolveSliderConfig and returns the result with status 200.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.SliderService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.BaseBucketElement;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/slider")
public class SliderAjaxController {

    protected static final Logger logger   = LoggerFactory.getLogger(SliderAjaxController.class);

    @Autowired
    private LocalProjectCache localProjectCache;

    @Autowired
    private SliderService sliderService;

    /**
     * No HTTP method is set, so any method reaches this handler. Both request parameters are
     * required and origin must convert to SliderService.Origin, so a missing or unknown value
     * fails binding before the method body runs.
     */
    @RequestMapping("{projectId}/{bucketHash:.+}/{hash:.+}/configure")
    @ResponseBody
    public ResponseEntity<SliderService.SliderConfig> sliderConfiguration(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                            @PathVariable String projectId,
                                                            @PathVariable String bucketHash,
                                                            @PathVariable String hash,
                                                            @RequestParam SliderService.Origin origin,
                                                            @RequestParam String originPayload) throws IOException {

        ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
        // The IOException that the handler declares is not caught here, so it leaves the handler
        // to Spring's exception handling.
        SliderService.SliderConfig sliderConfig = sliderService.resolveSliderConfig(merged, BaseBucketElement.BucketElementId.with(projectId, bucketHash, hash), origin, originPayload);
        return ResponseEntity.ok(sliderConfig);
    }
}
