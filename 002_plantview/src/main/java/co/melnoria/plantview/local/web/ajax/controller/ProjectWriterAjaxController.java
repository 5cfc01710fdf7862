/*
 * Lists the writers of one project for an AJAX caller. The handler takes the merged project from
 * LocalProjectCache under the request's partition key and passes it to
 * ProjectService.listProjectWriters. The list is returned as the body with status 200.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.ProjectWriter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/projects/writers")
public class ProjectWriterAjaxController {
    protected static final Logger logger = LoggerFactory.getLogger(ProjectWriterAjaxController.class);
    @Autowired
    private ProjectService projectService;
    @Autowired
    private LocalProjectCache localProjectCache;
    @ResponseStatus(HttpStatus.OK)
    @GetMapping("{projectId}")
    @ResponseBody
    public List<ProjectWriter> listProjectWriter(@PathVariable String projectId, @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey){
        // There is no null check or try block here, so whatever getProject returns goes straight
        // to listProjectWriters, and exceptions from either call leave the handler to Spring's
        // error handling.
        ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
        return projectService.listProjectWriters(merged);
    }
}
