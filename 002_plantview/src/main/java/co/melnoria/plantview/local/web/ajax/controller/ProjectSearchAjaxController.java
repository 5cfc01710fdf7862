/*
 * Runs a project-wide search in one service call. The merged project is resolved from
 * LocalProjectCache using the project id inside the request, then passed to
 * ProjectSearchService.searchAll together with the request.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectSearchService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/controller/project/search")
@ResponseBody
public class ProjectSearchAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectSearchAjaxController.class);

    @Autowired
    private ProjectSearchService searchService;

    @Autowired
    private LocalProjectCache localProjectCache;

    @PostMapping
    public ResponseWrapper<ProjectSearchService.SearchResponse> search(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                                                 @RequestBody ProjectSearchService.SearchRequest searchRequest) {

        // Outside the try, so a failed cache lookup is not converted into an error response.
        ProjectMerged merged = localProjectCache.getProject(partitionKey, searchRequest.getProjectId());

        ResponseWrapper<ProjectSearchService.SearchResponse> result = ResponseWrapper.wrapOk();

        try {
            ProjectSearchService.SearchResponse searchItems = searchService.searchAll(merged, searchRequest);
            result.setResponse(searchItems);
        } catch(Throwable t) {
            logger.error(t.getMessage(), t);
            // Search failures are logged and returned as an error message in an otherwise empty
            // OK-shaped wrapper.
            result.setMessageError(t.getMessage());
        }
        return result;
    }
}
