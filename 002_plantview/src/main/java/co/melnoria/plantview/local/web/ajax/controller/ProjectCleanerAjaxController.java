/*
 * Backs the project cleaner: one endpoint builds a Jstree node list of the elements that can be
 * cleaned, the other starts a cleaner task for the element ids the user picked and returns that
 * task's id. Both read the ProjectMerged from LocalProjectCache before their try block, so a
 * failed lookup is not caught here.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.JstreeElementNode;
import co.melnoria.plantview.local.components.service.ProjectCleanerService;
import co.melnoria.plantview.local.components.service.ProjectCleanerTreeService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.BaseBucketElement;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/project/cleaner")
public class ProjectCleanerAjaxController {

  protected static final Logger logger =
      LoggerFactory.getLogger(StorageElementAjaxController.class);

  @Autowired private LocalMessages messages;

  @Autowired private LocalProjectCache localProjectCache;

  @Autowired private ProjectCleanerService cleanerService;

  @Autowired private ProjectCleanerTreeService cleanerTreeService;

  /**
   * No HTTP method is given in the mapping, so any method reaches this handler.
   */
  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  @RequestMapping("toclean/{projectId}")
  public ResponseEntity<List<JstreeElementNode>> toClean(
      @PathVariable String projectId, @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey) {

    ResponseEntity<List<JstreeElementNode>> response = null;

    ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

    try {
      // merged.canEdit() is passed as a flag, so the tree service builds the tree according to the
      // user's edit rights on the project.
      List<JstreeElementNode> nodeElements =
          cleanerTreeService.elementToCleanTree(merged, merged.canEdit());

      response = new ResponseEntity<List<JstreeElementNode>>(nodeElements, HttpStatus.OK);

    } catch (Throwable t) {
      logger.error("to clean projectId=" + projectId, t);
      // Any failure returns a NOT_FOUND entity with no body, so the client cannot tell a missing
      // project from another error.
      response = new ResponseEntity<List<JstreeElementNode>>(HttpStatus.NOT_FOUND);
    }

    return response;
  }

  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  @RequestMapping(value = "doclean/{projectId}", method = RequestMethod.POST)
  public ResponseWrapper<String> doClean(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
      @PathVariable String projectId,
      @RequestBody List<BaseBucketElement.BucketElementId> elementIds) {

    ResponseWrapper<String> response = ResponseWrapper.wrapOk();

    ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

    try {
      // The task id is returned as the response value together with the cleaner-started message.
      String taskId = cleanerService.runCleanerTask(merged, elementIds);
      response.setResponse(taskId);
      response.setMessage(messages.projectCleanerStarted());

    } catch (Throwable t) {
      logger.error("do clean projectId=" + projectId, t);
      // On failure the code becomes CODE_ERROR and a fixed message is returned; the exception's
      // own text goes only to the log.
      response.setCode(ResponseBase.CODE_ERROR);
      response.setMessage(messages.projectCleanerStartGenericError());
    }

    return response;
  }
}
