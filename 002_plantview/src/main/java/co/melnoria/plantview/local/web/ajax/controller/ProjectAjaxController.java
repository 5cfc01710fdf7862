/*
 * Serves the browser's AJAX calls for a single project: reading and saving its description,
 * reporting cached merged state, refreshing (download) and checking in (upload) project data,
 * switching online edit mode and returning element filter maps. Most handlers first fetch a
 * ProjectMerged for the partition key and project id through ProjectService or LocalProjectCache,
 * then delegate to a service and wrap the outcome in ResponseBase or ResponseWrapper. Failures
 * inside the try blocks become an error message on a normal response rather than an HTTP error,
 * while lookups placed before a try propagate unchanged. The refresh and online-edit handlers also
 * write their results back into the merged object they fetched.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.network.NetworkAccessException;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.downloadall.service.DownloadAllProjectService;
import co.melnoria.plantview.local.components.exceptions.ProjectException;
import co.melnoria.plantview.local.components.io.service.exceptions.IOServiceException;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.service.ProjectDataMoveService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.local.util.Utils;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.data.movement.ImportType;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectOwned;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.ResourceAccessException;

@WebController
@RequestMapping("ajax/controller/projects")
public class ProjectAjaxController {

  private static final Logger logger = LoggerFactory.getLogger(ProjectAjaxController.class);

  @Autowired private ProjectService projectService;

  @Autowired private ProjectElementService elementService;

  @Autowired private ProjectDataMoveService dataMoveService;

  @Autowired private DownloadAllProjectService dataMoveDownloadAllService;

  @Autowired private LocalProjectCache localCache;

  @Autowired private LocalMessages messages;

  @Autowired private BotConfigurationContextFactory botConfigurationFactory;

  @GetMapping("description/{projectId}")
  @ResponseStatus(value = HttpStatus.OK)
  @ResponseBody
  public ResponseWrapper<Project> projectDescription(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId) {

    // The description is queried under the partition key stored on the cached merged project, not
    // the request's key; nothing is caught here, so a failed lookup propagates.
    ProjectMerged merged = localCache.getProject(partitionKey, projectId);
    return ResponseWrapper.wrapOk(
        projectService.selectProjectDescription(merged.getPartitionKey(), projectId));
  }

  @PostMapping("description")
  @ResponseStatus(value = HttpStatus.OK)
  @ResponseBody
  public ResponseBase projectDescriptionUpdate(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @RequestBody Project project) {

    // Any failure from the update is logged and its message returned through ResponseBase.ko;
    // success returns a plain ok.
    try {
      projectService.updateProjectDescription(partitionKey, project);

    } catch (Exception x) {
      logger.error(x.getMessage(), x);
      return ResponseBase.ko(x.getMessage());
    }

    return ResponseBase.ok();
  }

  @GetMapping("detail_owned/{projectId}")
  @ResponseStatus(value = HttpStatus.OK)
  @ResponseBody
  public ResponseWrapper<ProjectMerged> projectMergedDetail(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId) {

    ProjectMerged project = projectService.projectMergedFromCache(partitionKey, projectId);
    ResponseWrapper<ProjectMerged> responseWrapper = new ResponseWrapper<>(project);
    // The HTTP status stays 200 in every case and absence shows only in the code field: an unknown
    // projectId gives project null and code 404, a found project gives code 0.
    responseWrapper.setStatus(200);
    responseWrapper.setCode(project == null ? HttpStatus.NOT_FOUND.value() : 0);
    return responseWrapper;
  }

  @GetMapping("check_owned")
  @ResponseStatus(value = HttpStatus.OK)
  @ResponseBody
  public ResponseWrapper<Boolean> projectListMatches(
      @AuthenticationPrincipal UserPrincipal userPrincipal) {

    ResponseWrapper<Boolean> response = ResponseWrapper.wrapOk();
    try {
      boolean matches = projectService.clientProjectsMatch(userPrincipal.getAccountId());
      // The flag is inverted: the response is true when clientProjectsMatch reports that the lists
      // differ, and false when they match.
      response.setResponse(!matches);

    } catch (Exception x) {
      // On failure the wrapper keeps its ok start but carries the root cause message, and this
      // method sets no response value.
      logger.error("{} projects match: {}", userPrincipal.logShortString(), ThrowableUtils.prettyPrint(x));
      response.setMessageError(ThrowableUtils.resolveCauseMessage(x));
    }

    return response;
  }

  @GetMapping("downloadall")
  public String downloadAllAnalysis(Map<String, Object> model, @AuthenticationPrincipal UserPrincipal userPrincipal) {

    DownloadAllProjectService.DownloadAllAnalysis analysis = null;
    try {

      analysis =
          dataMoveDownloadAllService.cacheDownladAllAnalysis(
              userPrincipal.getAccountId(), userPrincipal.getCompanyId());

      model.put("analysis", analysis);

    } catch (ResourceAccessException x) {
      // A ResourceAccessException gets the network message without logging; any other failure is
      // logged and given the generic IO message.
      model.put("error", messages.projectNetworkGenericException());

    } catch (Exception x) {
      logger.error(x.getMessage(), x);
      model.put("error", messages.projectIOGenericException());
    }

    return "project_download_all";
  }

  @RequestMapping(value = "refresh/{projectId}", method = {RequestMethod.GET, RequestMethod.POST})
  @ResponseBody
  public ResponseWrapper<String> download(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
      @PathVariable String projectId,
      @RequestParam Optional<String> projectPath,
      @RequestParam ImportType importType) {

    // The result is null-checked before the local update below, so the download still runs when no
    // merged project is returned.
    ProjectMerged merged = projectService.projectMergedFromCacheSafe(partitionKey, projectId);
    ResponseWrapper<String> response = ResponseWrapper.wrapOk();
    try {
      // An absent projectPath is passed on as null; importType is a required request parameter.
      dataMoveService.download(partitionKey, projectId, projectPath.orElse(null), importType);
      response.setResponse(projectId);
      // After a successful download the merged project's local part is replaced with the freshly
      // selected ProjectOwned; a null selection leaves it unchanged.
      if (Objects.nonNull(projectPath) && Objects.nonNull(merged)) {
        ProjectOwned localOwned = projectService.selectLocalProjectOwned(partitionKey, projectId);
        if (Objects.nonNull(localOwned)) {
          merged.local(localOwned);
        }
      }

    } catch (ProjectException x) {
      // Each failure type maps to its own message: project errors are decoded against the merged
      // project, network and IO errors fall back to the generic network message when they carry
      // none, and Throwable, caught last, gets the generic IO message. Only the project and
      // catch-all branches log.
      logger.error("refresh, projectId=" + projectId + ", path=" + projectPath, x);
      response.setMessageError(Utils.decodeProjectExceptionMessage(messages, merged, x));

    } catch (NetworkAccessException x) {
      response.setMessageError(
          x.getMessage() == null ? messages.projectNetworkGenericException() : x.getMessage());

    } catch (org.springframework.web.client.ResourceAccessException x) {
      response.setMessageError(messages.projectNetworkGenericException());

    } catch (IOServiceException x) {
      response.setMessageError(
          x.getMessage() == null
              ? messages.projectNetworkGenericException()
              : ThrowableUtils.resolveCauseMessage(x));

    } catch (Throwable t) {
      logger.error("refresh, projectId=" + projectId + ", path=" + projectPath, t);
      response.setMessageError(messages.projectIOGenericException());
    }

    return response;
  }

  @PostMapping("/checkin/{projectId}")
  @ResponseBody
  public ResponseBase checkin(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
      @PathVariable String projectId,
      @RequestParam ImportType importType,
      @RequestParam String message,
      @RequestParam Optional<Boolean> smart) {

    // This lookup runs outside the try and its result is used without a null check, so lookup
    // failures are not turned into a message.
    ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
    // The check runs only when smart is present and true: smart=true with a missing local folder
    // returns ko naming the folder's absolute path before any upload starts; absent or false skips
    // it.
    if (smart.isPresent() && smart.get() && !merged.existsLocalFullPath()) {
      return ResponseBase.ko(
          messages.projectPathNotFound(merged.localFullPath().toAbsolutePath().toString()));
    }

    ResponseBase response = ResponseBase.ok();
    try {
      // Errors map to messages as in download, but here only the catch-all branch logs.
      dataMoveService.upload(merged, partitionKey, importType, message);

    } catch (ProjectException x) {
      response.setMessageError(Utils.decodeProjectExceptionMessage(messages, merged, x));

    } catch (NetworkAccessException x) {
      response.setMessageError(
          x.getMessage() == null ? messages.projectNetworkGenericException() : x.getMessage());

    } catch (org.springframework.web.client.ResourceAccessException x) {
      response.setMessageError(messages.projectNetworkGenericException());

    } catch (IOServiceException x) {
      response.setMessageError(
          x.getMessage() == null
              ? messages.projectNetworkGenericException()
              : ThrowableUtils.resolveCauseMessage(x));

    } catch (Throwable t) {
      logger.error("checkin", t);
      response.setMessageError(messages.projectIOGenericException());
    }

    return response;
  }

  @GetMapping("/unpublishchanges/{projectId}")
  @ResponseBody
  public ResponseWrapper<Boolean> hasUnpublishChanges(
      @AuthenticationPrincipal UserPrincipal userPrincipal, @PathVariable String projectId) {

    // This handler keys both the cache lookup and the unpublished-changes query on the principal's
    // account id instead of the resolved partition key, querying by the merged project's id.
    ProjectMerged merged = projectService.projectMergedFromCache(userPrincipal.getAccountId(), projectId);

    ResponseWrapper<Boolean> response = ResponseWrapper.wrapOk();
    try {
      boolean hasUnpubChanges =
          projectService.hasUnpublishedChanges(userPrincipal.getAccountId(), merged.getId());
      response.setResponse(hasUnpubChanges);

    } catch (Throwable t) {
      logger.error("has unpublished changes", t);
      // Any failure leaves the value unset and returns the generic IO message.
      response.setMessageError(messages.projectIOGenericException());
    }

    return response;
  }

  @PostMapping("online_edit_activate/{projectId}")
  @ResponseBody
  public ResponseBase onlineEditActivate(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId) {

    ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
    // Two guards answer with the same access-denied message: the project must allow online edit
    // activation, and a bot account id must be configured.
    if (!merged.canActivateOnlineEditMode()) {
      return ResponseBase.ko(
          messages.getMessage("msg.error.access.denied.body"));
    }

    Optional<String> botAccountId = botConfigurationFactory.getBotAccountId();
    if (!botAccountId.isPresent()) {
      return ResponseBase.ko(
          messages.getMessage("msg.error.access.denied.body"));
    }

    ResponseBase response = ResponseBase.ok();
    try {
      // The ProjectOwned returned by activation is installed on the merged object fetched above,
      // so that object carries the activated state.
      ProjectOwned userEditLocalProject =
          dataMoveService.onlineEditActivate(botAccountId.get(), partitionKey, projectId);
      merged.onlineEditProjectActivate(userEditLocalProject);

      response.setMessage(messages.projectOnlineEditActivated(merged.getName()));
      logger.info(
          "Online async edit activated on [{}/{}] by {}", projectId, merged.getName(), partitionKey);

    } catch (ProjectException x) {
      response.setMessageError(Utils.decodeProjectExceptionMessage(messages, merged, x));

    } catch (Throwable t) {
      logger.error("async online_edit_activate", t);
      response.setMessageError(messages.projectIOGenericException());
    }

    return response;
  }

  @PostMapping("online_edit_deactivate/{projectId}")
  @ResponseBody
  public ResponseBase onlineEditDeActivate(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId) {

    // Deactivation checks only for a bot account; unlike activation it does not call
    // canActivateOnlineEditMode first.
    ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);

    Optional<String> botAccountId = botConfigurationFactory.getBotAccountId();
    if (!botAccountId.isPresent()) {
      return ResponseBase.ko(
          messages.getMessage("msg.error.access.denied.body"));
    }

    ResponseBase response = ResponseBase.ok();
    try {
      ProjectOwned botLocalProject =
          dataMoveService.onlineEditDeactivate(botAccountId.get(), partitionKey, projectId);
      // The bot's local ProjectOwned returned by the service is handed to the merged object
      // through onlineEditProjectDeactivate.
      merged.onlineEditProjectDeactivate(botLocalProject);

      response.setMessage(messages.projectOnlineEditDeActivated(merged.getName()));
      logger.info(
          "Online async edit deactivated on [{}/{}] by {}",
          projectId,
          merged.getName(),
          partitionKey);

    } catch (ProjectException x) {
      response.setMessageError(Utils.decodeProjectExceptionMessage(messages, merged, x));

    } catch (Throwable t) {
      logger.error("async online_edit_deactivate", t);
      response.setMessageError(messages.projectIOGenericException());
    }

    return response;
  }

  @GetMapping("custom/{projectId}")
  @ResponseBody
  public ResponseEntity<Map<String, List<?>>> customAvailableMap(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId) {

    // These read-only handlers return the element service's map with 200 directly in a
    // ResponseEntity, without the ResponseWrapper envelope; a lookup failure propagates.
    ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
    return ResponseEntity.ok(elementService.listProjectCustomProperties(merged));
  }

  @GetMapping("boot-filter/{projectId}")
  @ResponseBody
  public ResponseEntity<Map<String, Object>> bootProjectFilter(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId) {

    // Same pattern as customAvailableMap, delegating to bootProjectFilter.
    ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
    return ResponseEntity.ok(elementService.bootProjectFilter(merged));
  }

  @GetMapping("boot-filter-adapter/{projectId}")
  @ResponseBody
  public ResponseEntity<Map<String, Object>> bootFilter(
      @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId) {
    // Same pattern again, delegating to bootProjectFilterAdapter over the same merged project.
    ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
    return ResponseEntity.ok(elementService.bootProjectFilterAdapter(merged));
  }
}
