/*
 * Serves analyzer results for a project: the list of analysis tasks available and the message
 * stored for one analyzed task element. Both handlers create a ResponseWrapper with CODE_OK before
 * their try block; on any Throwable they log the request parameters and put the exception's raw
 * message on that wrapper, so failures reach the client as an error message rather than an HTTP
 * error.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.analyzer.domain.AnalyzerTaskElement;
import co.melnoria.plantview.local.components.analyzer.service.AnalyzerTaskElementService;
import co.melnoria.plantview.local.components.service.ProjectAnalyzerService;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElementId;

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
@RequestMapping("ajax/controller/analyzer")
public class ProjectAnalyzerAjaxController {

  protected static final Logger logger =
      LoggerFactory.getLogger(ProjectAnalyzerAjaxController.class);

  @Autowired private AnalyzerTaskElementService taskElementService;

  @Autowired private ProjectAnalyzerService projectAnalyzerService;

  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  @GetMapping("{projectId}")
  public ResponseWrapper<List<Task>> availableAnalysis(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
      @PathVariable String projectId,
      @RequestParam Optional<Boolean> onlyUpdates) {

    ResponseWrapper<List<Task>> response = new ResponseWrapper<>();
    response.setCode(ResponseBase.CODE_OK);

    try {
      // onlyUpdates defaults to true when absent; a request without the parameter behaves like
      // onlyUpdates=true.
      response.setResponse(
          projectAnalyzerService.listAvailableAnalysis(
              partitionKey, projectId, onlyUpdates.orElse(true)));

    } catch (Throwable t) {
      logger.error("available analysis projectId=" + projectId + ", onlyUpdates=" + onlyUpdates, t);
      response.setMessageError(t.getMessage());
    }

    return response;
  }

  /**
   * The :.+ regex on bucketHash and hash lets values containing dots be captured whole instead of
   * being cut at the last dot by suffix matching.
   */
  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  @GetMapping("{projectId}/{taskId}/{bucketHash:.+}/{hash:.+}")
  public ResponseWrapper<String> elementMessage(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
      @PathVariable String projectId,
      @PathVariable String taskId,
      @PathVariable String bucketHash,
      @PathVariable String hash) {

    ResponseWrapper<String> response = new ResponseWrapper<>();
    response.setCode(ResponseBase.CODE_OK);
    try {
      // The four path values form one TaskElementId; a failure in building it, in the lookup or in
      // reading the message ends in the catch below.
      TaskElementId id = TaskElementId.with(taskId, projectId, bucketHash, hash);
      AnalyzerTaskElement element = taskElementService.selectTaskElement(id);
      response.setResponse(element.getMessage());

    } catch (Throwable t) {
      logger.error(
          "element message: projectId="
              + projectId
              + ", taskId="
              + taskId
              + ", bucketHash="
              + bucketHash
              + ", hash="
              + hash,
          t);
      response.setMessageError(t.getMessage());
    }

    return response;
  }
}
