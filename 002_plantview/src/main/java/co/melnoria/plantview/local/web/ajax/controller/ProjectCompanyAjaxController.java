/*
 * Serves two GET endpoints that return a project's companies as JSON inside a ResponseWrapper.
 * Each handler asks LocalProjectCache for the project's partition key, using the resolved
 * partition key and the project id, and passes that key and the project id to ProjectService. A
 * failure never becomes an HTTP error status: it is logged and written into the wrapper's code and
 * message instead.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.ProjectCompany;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/projects/companies")
public class ProjectCompanyAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectCompanyAjaxController.class);

    /**
     * Supplies the partition key that ProjectService receives, looked up from the request's
     * resolved partition key and the project id.
     */
    @Autowired
    private LocalProjectCache localCache;

    @Autowired
    private ProjectService projectService;

    /**
     * The partitionKey argument is filled by the custom PartitionKey argument resolver, not by the
     * path or the query string.
     */
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping("share-owner/{projectId}")
    public ResponseWrapper<List<ProjectCompany>> listProjectCompaniesShared(@PathVariable String projectId,
            @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey) {

        ResponseWrapper<List<ProjectCompany>> response = ResponseWrapper.wrapOk();
        try {
            // The cache lookup sits inside the try, so failing to resolve the partition key is
            // reported the same way as a failing service call.
            response.setResponse(projectService.listProjectCompanyShareOwner(localCache.getProjectPartitionKey(
                    partitionKey, projectId), projectId));
        }
        catch (Throwable t) {
            // Catching Throwable turns Errors into an error response too; a throwable with no
            // message leaves the response message null.
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    /**
     * Filter values for the exclusions endpoint. Only the constant's name reaches the service, so
     * renaming a constant changes what the service receives.
     */
    public static enum ProjectCompanyFilter {
        ELEMENT,
        HOTSPOT,
        BOTH
    }

    /**
     * This is the exclusions variant of the share-owner listing. A filter value that names no
     * constant fails enum conversion before the method runs, and a missing parameter arrives as an
     * empty Optional.
     */
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping("share-owner-with-exclusions/{projectId}")
    public ResponseWrapper<List<ProjectCompany>> listProjectCompaniesUsed(@PathVariable String projectId,
            @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
            @RequestParam Optional<ProjectCompanyFilter> filter) {

        ResponseWrapper<List<ProjectCompany>> response = ResponseWrapper.wrapOk();
        try {
            // Filter defaults to BOTH when not given
            response.setResponse(projectService.listProjectCompanyShareOwnerWithExclusion(localCache
                    .getProjectPartitionKey(partitionKey, projectId), projectId, filter.orElse(ProjectCompanyFilter.BOTH)
                    .name()));
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }
}
