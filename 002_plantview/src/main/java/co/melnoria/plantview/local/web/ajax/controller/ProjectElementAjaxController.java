/*
 * Exposes JSON endpoints under ajax/controller/project/elements that let the browser read and
 * change one project's element tree. They cover listing and filtering nodes, statistics, creating,
 * deleting, moving, locating and swapping elements, per-viewpoint 3D visibility and position
 * entries, and client actions that open elements or paths. Each handler gets the caller's
 * partition key through the PartitionKey resolver. Most then load the merged project for that key
 * and projectId from LocalProjectCache or ProjectService, hand it to ProjectElementService or
 * ProjectActionService, and wrap the result. Failures inside the service call are caught as
 * Throwable, logged, and turned into an error code and message in a ResponseWrapper or
 * ResponseBase body while the HTTP status stays 200; the tree endpoints answer with an empty 404
 * instead. The controller keeps no per-request state of its own, so all shared state lives in the
 * injected cache and services.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.domain.MimeGroupNodeStats;
import co.melnoria.plantview.local.components.service.JstreeElementNode;
import co.melnoria.plantview.local.components.service.ProjectActionService;
import co.melnoria.plantview.local.components.service.ProjectActionService.ProjectClientAction;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectElementService.SwapPlaceholderRequest;
import co.melnoria.plantview.local.components.service.ProjectElementService.SwapScansRequest;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.BaseProjectElement.ProjectElementId;
import co.melnoria.projects.domain.MimeGroupNode;
import co.melnoria.projects.domain.Position;
import co.melnoria.projects.domain.ProjectElement;
import co.melnoria.projects.domain.ProjectElement3DId;
import co.melnoria.projects.domain.ProjectElement3DPosition;
import co.melnoria.projects.domain.ProjectElementNode;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Every handler except fileAction takes the project id as a path segment and resolves the project
 * again on each request; nothing about a project is kept between calls.
 */
@WebController
@RequestMapping(value = "ajax/controller/project/elements")
public class ProjectElementAjaxController {

    /**
     * Shared by all handlers to keep the full stack trace of a caught failure, because the
     * response body carries only the message text.
     */
    protected static final Logger logger = LoggerFactory.getLogger(ProjectElementAjaxController.class);

    /**
     * Supplies the merged project for the read endpoints and most edit endpoints. getProject is
     * always called before the try block, so a failure in that lookup is not turned into an error
     * body and leaves the handler as an exception.
     */
    @Autowired
    private LocalProjectCache localCache;

    /**
     * Performs every element operation. Handlers pass it either the merged project or the raw
     * partition key and projectId, depending on the service method's signature, so in the second
     * case any project lookup happens inside the service and its failures are caught here.
     */
    @Autowired
    private ProjectElementService elementService;

    /**
     * Used only by the three action endpoints at the end to turn an element, a relative reference
     * or a file path into a ProjectClientAction.
     */
    @Autowired
    private ProjectActionService actionService;

    /**
     * Used instead of localCache by the endpoints that check canEdit or canEditComplete on the
     * merged project before changing anything.
     */
    @Autowired
    private ProjectService projectService;

    /**
     * Localized texts, used for the generic move-all failure message and for the layer-delete
     * confirmations that embed a count.
     */
    @Autowired
    private LocalMessages messages;

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "{projectId}/{parentUuid}")
    public ResponseWrapper<List<ProjectElementNode>> nodeElements(
            @PartitionKey String partitionKey,
            Map<String, Object> model,
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "parentUuid") String parentUuid
    ) {
        // Loaded before the try, so a missing project or a cache failure is not reported through
        // the wrapper below.
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<List<ProjectElementNode>> response = ResponseWrapper.wrapOk();
        try {
            // parentUuid is passed through unchanged; unlike the tree endpoints, no ROOT value is
            // translated here.
            List<ProjectElementNode> elements = elementService.listNodeElements(merged, parentUuid);
            response.setResponse(elements);
        }
        catch (Throwable t) {
            // Any Throwable, including Errors, ends here. The trace is logged, the code becomes
            // CODE_ERROR and the exception message is copied, while the HTTP status stays 200, so
            // callers must check the body code rather than the status.
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "stats/{projectId}/{elementUuid}")
    public ResponseWrapper<Map<String, Object>> nodeStatistics(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "elementUuid") String elementUuid
    ) {
        // No try block in this handler: an exception from the cache or the service escapes instead
        // of becoming an error body.
        ResponseWrapper<Map<String, Object>> response = ResponseWrapper.wrapOk();
        Map<String, Object> statistics = new HashMap<>();
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        JstreeElementNode node = null;
        // ROOT matches in any letter case, for example root or Root. Only a real element uuid
        // fetches the selected tree node; for ROOT the uuid is cleared to null, so the service
        // works on the whole project and node stays null in the result.
        if (!"ROOT".equalsIgnoreCase(elementUuid)) {
            node = elementService.selectJstreeElementNode(merged, elementUuid);
        } else {
            elementUuid = null;
        }
        // elementUuid is either a real uuid or null here, never the ROOT marker.
        List<MimeGroupNodeStats> stats = elementService.nodeStatistics(merged, elementUuid);
        // Each MimeGroupNodeStats is read through the MimeGroupNode getters. For two groups with
        // node sizes 3 and 5 and element sizes 10 and 2, totalNodes is 8 and totalElements is 12;
        // an empty list gives 0 for both.
        Long total_node_size = stats.stream().mapToLong(MimeGroupNode::getNodeSize).sum();
        Long total_element_size = stats.stream().mapToLong(MimeGroupNode::getElementSize).sum();

        // The keys project, totalNodes, totalElements, node and stats form the response map; a
        // client has to look up exactly these names.
        statistics.put("project", merged.project());
        statistics.put("totalNodes", total_node_size);
        statistics.put("totalElements", total_element_size);
        statistics.put("node", node);
        statistics.put("stats", stats);
        response.setResponse(statistics);
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "data/{projectId}/{elementUuid}")
    public ResponseWrapper<ProjectElementNode> getElement(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "elementUuid") String elementUuid
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<ProjectElementNode> response = ResponseWrapper.wrapOk();
        // Not guarded by a try: a service exception escapes. A null result sets code 4 and leaves
        // the payload empty; otherwise the OK code set by wrapOk is kept.
        ProjectElementNode element = elementService.selectProjectElementNode(merged, elementUuid);
        if (element == null) {
            response.setCode(4);
        }
        else {
            response.setResponse(element);
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/{parentUuid}")
    public ResponseWrapper<List<ProjectElementNode>> addNodes(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "parentUuid") String parentUuid,
            @RequestParam Optional<Boolean> placeholder,
            @RequestBody List<BaseBucketElement> elements
    ) {
        ResponseWrapper<List<ProjectElementNode>> response = ResponseWrapper.wrapOk();
        try {
            // placeholder defaults to false when the query parameter is absent. The service gets
            // the partition key and projectId, not a merged project, so this handler does no cache
            // lookup of its own.
            List<ProjectElementNode> created = elementService
                    .createNodes(partitionKey, projectId, parentUuid, elements, placeholder.orElse(false));
            response.setResponse(created);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }

        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "list-by-bucket-element/{projectId}/{bucketHash:.+}/{hash:.+}")
    public ResponseEntity<List<ProjectElementNode>> listByBucketElementId(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "bucketHash") String bucketHash,
            @PathVariable(value = "hash") String hash
    ) {
        // Resolved outside the try, so only failures from the service call below turn into the 404
        // reply.
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseEntity<List<ProjectElementNode>> response = null;
        // The :.+ patterns in the mapping let bucketHash and hash keep any dots they contain. The
        // id joins projectId and both hashes in that order.
        BucketElementId bei = BucketElementId.with(projectId, bucketHash, hash);
        try {
            // Returns a plain ResponseEntity instead of a wrapper: the list with 200 on success,
            // and an empty 404 for any failure, so a missing element and any other error look the
            // same to the client.
            List<ProjectElementNode> nodes = elementService.listProjectElementNodeByBucketElementId(merged, bei);
            response = ResponseEntity.ok(nodes);
        }
        catch (Throwable t) {
            logger.error("list by bucket element id " + projectId + "." + bucketHash + "." + hash + " delete error", t);
            response =  new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @DeleteMapping(value = "{projectId}")
    public ResponseWrapper<List<ProjectElementNode>> deleteNodes(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody List<String> uuids
    ) {
        ResponseWrapper<List<ProjectElementNode>> response = ResponseWrapper.wrapOk();
        try {
            // The body is a list of element uuids; the service resolves the project from the
            // partition key and projectId, and its returned list becomes the payload.
            List<ProjectElementNode> deleted = elementService.deleteNodes(partitionKey, projectId, uuids);
            response.setResponse(deleted);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/can_exchange")
    public ResponseWrapper<Boolean> canExchangeNode(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody ProjectElement ped
    ) {
        ResponseWrapper<Boolean> response = ResponseWrapper.wrapOk();
        try {
            // The Boolean comes straight from the service. On failure the payload stays unset and
            // only the error code and message are filled in.
            response.setResponse(
                    elementService.canExchangeNode(partitionKey, projectId, ped));
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/exchange")
    public ResponseWrapper<Map<String, ProjectElementNode>> exchangeNode(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody ProjectElement ped
    ) {
        // Looked up before the try, like the other merged-project edits.
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<Map<String, ProjectElementNode>> response = ResponseWrapper.wrapOk();
        try {
            // The result is a map of nodes keyed by strings the service chooses; this handler
            // passes it through without inspecting the keys.
            Map<String, ProjectElementNode> exchanged = elementService.exchangeNode(merged, ped);
            response.setResponse(exchanged);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            // Reports the failure through setMessageError in one call instead of setting code and
            // message separately.
            response.setMessageError(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/move")
    public ResponseWrapper<ProjectElementNode> moveNode(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody ProjectElement ped
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<ProjectElementNode> response = ResponseWrapper.wrapOk();
        try {
            // The single element to move, with its target, comes entirely from the request body
            // ped.
            ProjectElementNode moved = elementService.moveNode(merged, ped);
            response.setResponse(moved);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/move-all")
    public ResponseWrapper<List<ProjectElementNode>> moveNodes(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody List<BaseProjectElement> projectElements
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<List<ProjectElementNode>> response = ResponseWrapper.wrapOk();
        try {
            // Moves a batch in one service call, so the outcome for the whole list is reported
            // together.
            List<ProjectElementNode> moved = elementService.moveNodes(merged, projectElements);
            response.setResponse(moved);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            // Unlike the single-move endpoint, the exception text is not returned: the client gets
            // the localized generic I/O message and the details stay in the log.
            response.setMessageError(messages.projectIOGenericException());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/location")
    public ResponseWrapper<ProjectElementNode> nodeLocate(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody ProjectElement ped
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<ProjectElementNode> response = ResponseWrapper.wrapOk();
        try {
            // Applies the location carried in ped to the element and returns the updated node.
            ProjectElementNode located = elementService.updateNodeLocation(merged, ped);
            response.setResponse(located);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/unlocate")
    public ResponseWrapper<List<ProjectElementNode>> unlocateNodes(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody List<String> uuids
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<List<ProjectElementNode>> response = ResponseWrapper.wrapOk();
        try {
            // Takes plain uuids rather than element objects, because only the identity of each
            // element is needed to clear its location.
            List<ProjectElementNode> unlocated = elementService.unlocateProjectElementData(merged, uuids);
            response.setResponse(unlocated);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/locate")
    public ResponseWrapper<List<ProjectElementNode>> locateNodes(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody List<BaseProjectElement> projectElements
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<List<ProjectElementNode>> response = ResponseWrapper.wrapOk();
        try {
            // Shares its path with resetCustomLocationNodes below; the HTTP method alone decides
            // whether locations are set (POST) or reset (DELETE).
            List<ProjectElementNode> located = elementService.locateProjectElementData(merged, projectElements);
            response.setResponse(located);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @DeleteMapping(value = "{projectId}/locate")
    public ResponseWrapper<List<ProjectElementNode>> resetCustomLocationNodes(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody List<BaseProjectElement> projectElements
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<List<ProjectElementNode>> response = ResponseWrapper.wrapOk();
        try {
            // A DELETE carrying a JSON body; a client that cannot send a body on DELETE cannot
            // call this endpoint.
            List<ProjectElementNode> located = elementService.resetCustomLocationProjectElementData(merged, projectElements);
            response.setResponse(located);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/swap/placeholders")
    public ResponseWrapper<List<ProjectElementNode>> swapPlaceholders(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody SwapPlaceholderRequest swapRequest
    ) {
        // Builds the wrapper directly and sets CODE_OK by hand instead of calling wrapOk; the
        // error path below then overwrites the code as in the other handlers.
        ResponseWrapper<List<ProjectElementNode>> response = new ResponseWrapper<>();
        response.setCode(ResponseBase.CODE_OK);
        try {
            // Project lookup is left to the service, which gets the partition key and projectId
            // together with the swap request.
            List<ProjectElementNode> swapped = elementService.swapPlaceholders(partitionKey, projectId, swapRequest);
            response.setResponse(swapped);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/swap/scans")
    public ResponseWrapper<List<ProjectElementNode>> swapScans(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody SwapScansRequest swapRequest
    ) {
        ResponseWrapper<List<ProjectElementNode>> response = ResponseWrapper.wrapOk();
        try {
            // Same flow as swapPlaceholders but with a SwapScansRequest; any exception, including
            // one from the project lookup inside the service, becomes an error body.
            List<ProjectElementNode> swapped = elementService.swapScans(partitionKey, projectId, swapRequest);
            response.setResponse(swapped);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/axisdegree")
    public ResponseWrapper<ProjectElementNode> nodeAxisDegree(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody ProjectElement ped
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<ProjectElementNode> response = ResponseWrapper.wrapOk();
        try {
            // One of four single-attribute updates that share this pattern: cache lookup, one
            // service call with ped, and the updated node as payload. No edit permission is
            // checked in this handler.
            ProjectElementNode updated = elementService.updateNodeAxisDegree(merged, ped);
            response.setResponse(updated);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/coordsystem")
    public ResponseWrapper<ProjectElementNode> nodeCoordinateSystem(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody ProjectElement ped
    ) {

        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<ProjectElementNode> response = ResponseWrapper.wrapOk();
        try {
            // Sets the element's coordinate system from ped and returns the node after the change.
            ProjectElementNode updated = elementService.updateNodeCoordSystem(merged, ped);
            response.setResponse(updated);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/markerarrow")
    public ResponseWrapper<ProjectElementNode> nodeMarkerArrow(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody ProjectElement ped
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<ProjectElementNode> response = ResponseWrapper.wrapOk();
        try {
            // Updates the marker arrow setting of the element described by ped.
            ProjectElementNode updated = elementService.updateNodeMarkerArrow(merged, ped);
            response.setResponse(updated);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/markerdegree")
    public ResponseWrapper<ProjectElementNode> nodeMarkerDegree(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody ProjectElement ped
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<ProjectElementNode> response = ResponseWrapper.wrapOk();
        try {
            // Updates the marker degree of the element described by ped.
            ProjectElementNode updated = elementService.updateNodeMarkerDegree(merged, ped);
            response.setResponse(updated);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/northoffsetdegree")
    public ResponseWrapper<ProjectElementNode> nodeNorthOffsetDegree(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestBody ProjectElement ped
    ) {
        // Loaded through projectService, and the update runs only when canEdit is true. Otherwise
        // the handler returns the untouched OK wrapper with no payload, so a caller without edit
        // rights sees success and nothing changes.
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
        ResponseWrapper<ProjectElementNode> response = ResponseWrapper.wrapOk();
        if (merged.canEdit()) {
            try {
                ProjectElementNode updated = elementService.updateNodeNorthOffsetDegree(merged, ped);
                response.setResponse(updated);
            }
            catch (Throwable t) {
                logger.error(t.getMessage(), t);
                response.setCode(ResponseBase.CODE_ERROR);
                response.setMessage(t.getMessage());
            }
        }
        return response;
    }
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/shown3d")
    public ResponseBase projectElement3dRefShown(@PartitionKey String partitionKey,
                                                 @PathVariable(value = "projectId") String projectId,
                                                 @RequestBody ProjectElement3DId pe3did) {
        // Gated on canEditComplete rather than canEdit; when it is false nothing is inserted and
        // the plain OK response is returned.
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
        ResponseBase response = ResponseBase.ok();
        if (merged.canEditComplete()) {
            try {
                // The projectId from the path is written onto the id before the insert, so the
                // stored entry carries the path's project rather than whatever the body contained.
                pe3did.setProjectId(projectId);
                elementService.insertProjectElement3DShown(partitionKey, pe3did);
            }
            catch (Throwable t) {
                logger.error(t.getMessage(), t);
                response.setMessageError(t.getMessage());
            }
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/shown3d/{povElementUuid}")
    public ResponseWrapper<Map<String, List<String>>> bulkProjectElement3dRefShown(@PartitionKey String partitionKey,
                                                 @PathVariable(value = "projectId") String projectId,
                                                 @PathVariable(value = "povElementUuid") String povElementUuid,
                                                 @RequestBody List<String> refElementUuids) {
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
        ResponseWrapper<Map<String, List<String>>> response = ResponseWrapper.wrapOk();
        if (merged.canEditComplete()) {
            try {
                // Inserts one entry for each uuid in refElementUuids against the viewpoint element
                // povElementUuid; the map of uuid lists returned by the service becomes the
                // payload.
                Map<String, List<String>> elementsShown = elementService
                    .bulkInsertProjectElement3DShown(partitionKey, projectId, povElementUuid, refElementUuids);

                response.setResponse(elementsShown);
            }
            catch (Throwable t) {
                logger.error(t.getMessage(), t);
                response.setMessageError(t.getMessage());
            }
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @DeleteMapping(value = "{projectId}/shown3d")
    public ResponseBase deleteProjectElement3dRefShown(@PartitionKey String partitionKey,
                                                 @PathVariable(value = "projectId") String projectId,
                                                 @RequestBody ProjectElement3DId pe3did) {
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
        ResponseBase response = ResponseBase.ok();
        if (merged.canEditComplete()) {
            try {
                // As in the insert, the path's projectId replaces the id's project before the
                // delete is run.
                pe3did.setProjectId(projectId);
                elementService.deleteProjectElement3DShown(partitionKey, pe3did);
            }
            catch (Throwable t) {
                logger.error(t.getMessage(), t);
                response.setMessageError(t.getMessage());
            }
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @DeleteMapping(value = "{projectId}/shown3d/{povElementUuid}")
    public ResponseWrapper<Map<String, List<String>>> bulkDeleteProjectElement3dRefShown(@PartitionKey String partitionKey,
                                                                       @PathVariable(value = "projectId") String projectId,
                                                                       @PathVariable(value = "povElementUuid") String povElementUuid,
                                                                       @RequestBody List<String> refElementUuids) {
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
        ResponseWrapper<Map<String, List<String>>> response = ResponseWrapper.wrapOk();
        if (merged.canEditComplete()) {
            try {
                // Mirror of the bulk insert: removes entries for the listed reference uuids under
                // the viewpoint and returns the map the service reports.
                Map<String, List<String>> elementsShown = elementService
                    .bulkDeleteProjectElement3DShown(partitionKey, projectId, povElementUuid, refElementUuids);

                response.setResponse(elementsShown);
            }
            catch (Throwable t) {
                logger.error(t.getMessage(), t);
                response.setMessageError(t.getMessage());
            }
        }
        return response;
    }

    @ResponseBody
    @DeleteMapping(value = "{projectId}/shown3d/{povElementUuid}/layer")
    public ResponseBase deleteLayerProjectElement3dShown(@PartitionKey String partitionKey,
                                                                  @PathVariable(value = "projectId") String projectId,
                                                                  @PathVariable(value = "povElementUuid") String povElementUuid) {
        // No project is loaded and no edit flag is checked here; the call relies on the partition
        // key, projectId and viewpoint uuid alone. Unlike its neighbours this handler has no
        // ResponseStatus annotation.
        ResponseBase response = ResponseBase.ok();
        try {
            long deleted = elementService
                    .bulkDeleteLayerProjectElement3DShown(partitionKey, projectId, povElementUuid);
            // The count returned by the service is formatted into the localized confirmation; for
            // example 12 removed entries give projectLayerDeleteShownDone(12) as the response
            // message.
            response.setMessage(messages.projectLayerDeleteShownDone(deleted));
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setMessageError(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "{projectId}/position3d")
    public ResponseBase projectElement3dRefPosition(@PartitionKey String partitionKey,
                                                 @PathVariable(value = "projectId") String projectId,
                                                 @RequestParam Optional<Boolean> linked,
                                                 @RequestBody ProjectElement3DPosition pe3dPosition) {
        // Gated on canEdit, unlike the shown3d endpoints which require canEditComplete.
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
        ResponseBase response = ResponseBase.ok();
        if (merged.canEdit()) {
            try {
                // getId runs inside the try, so a body without an id fails here and is reported as
                // an error response rather than escaping.
                pe3dPosition.getId().setProjectId(projectId);
                // linked defaults to false; only an explicit true routes the position to the
                // linked variant, so the two kinds of position are stored through separate service
                // calls.
                if (linked.orElse(false)) {
                    elementService.updateProjectElement3DLinkedPosition(partitionKey, pe3dPosition);
                } else {
                    elementService.updateProjectElement3DPosition(partitionKey, pe3dPosition);
                }
            }
            catch (Throwable t) {
                logger.error(t.getMessage(), t);
                response.setCode(ResponseBase.CODE_ERROR);
                response.setMessage(t.getMessage());
            }
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @DeleteMapping(value = "{projectId}/position3d")
    public ResponseBase deleteProjectElement3dRefPosition(@PartitionKey String partitionKey,
                                                 @PathVariable(value = "projectId") String projectId,
                                                 @RequestParam Optional<Boolean> linked,
                                                 @RequestBody ProjectElement3DId pe3did) {
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
        ResponseBase response = ResponseBase.ok();
        if (merged.canEdit()) {
            try {
                // The path's projectId overrides the id's project before either delete variant
                // runs.
                pe3did.setProjectId(projectId);
                // The same linked flag chooses between removing a linked position and a plain one;
                // absent means plain.
                if (linked.orElse(false)) {
                    elementService.deleteProjectElement3DLinkedPosition(partitionKey, pe3did);
                } else {
                    elementService.deleteProjectElement3DPosition(partitionKey, pe3did);
                }
            }
            catch (Throwable t) {
                logger.error(t.getMessage(), t);
                response.setCode(ResponseBase.CODE_ERROR);
                response.setMessage(t.getMessage());
            }
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @DeleteMapping(value = "{projectId}/position3d/{povElementUuid}")
    public ResponseWrapper<Map<String, Map<String, Position>>> bulkDeleteProjectElement3dRefPosition(@PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "povElementUuid") String povElementUuid,
            @RequestParam Optional<Boolean> linked,
            @RequestBody List<String> refElementUuids) {
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
        ResponseWrapper<Map<String, Map<String, Position>>> response = ResponseWrapper.wrapOk();
        if (merged.canEdit()) {
            try {
                // Starts as null and is always replaced by one of the two branches before being
                // set as the payload.
                Map<String, Map<String, Position>> elementsPostion = null;
                // linked selects which bulk delete runs; both take the viewpoint uuid and the list
                // of reference uuids and return positions grouped in a nested map keyed by
                // strings.
                if (linked.orElse(false)) {
                    elementsPostion = elementService
                            .bulkDeleteProjectElement3DLinkedPosition(partitionKey, projectId, povElementUuid, refElementUuids);
                }
                else {
                    elementsPostion = elementService
                            .bulkDeleteProjectElement3DPosition(partitionKey, projectId, povElementUuid, refElementUuids);
                }

                response.setResponse(elementsPostion);
            }
            catch (Throwable t) {
                logger.error(t.getMessage(), t);
                response.setCode(ResponseBase.CODE_ERROR);
                response.setMessage(t.getMessage());
            }
        }
        return response;
    }

    @ResponseBody
    @DeleteMapping(value = "{projectId}/position3d/{povElementUuid}/layer")
    public ResponseBase deleteLayerProjectElement3dPosition(@PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "povElementUuid") String povElementUuid,
            @RequestParam Optional<Boolean> linked) {
        // Like the shown-layer delete, no project is loaded and no edit flag is checked in this
        // handler.
        ResponseBase response = ResponseBase.ok();
        try {
            // Initialised to 0 only to satisfy definite assignment; one of the branches below
            // always overwrites it unless the service call throws.
            long deleted = 0L;
            if (linked.orElse(false)) {
                deleted = elementService
                    .bulkDeleteLayerProjectElement3DLinkedPosition(partitionKey, projectId, povElementUuid);
            }
            else {
                deleted = elementService
                    .bulkDeleteLayerProjectElement3DPosition(partitionKey, projectId, povElementUuid);
            }
            // The count from whichever branch ran goes into the localized message, for example 5
            // gives projectLayerDeletePositionDone(5).
            response.setMessage(messages.projectLayerDeletePositionDone(deleted));
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setMessageError(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "filter/{projectId}/{parentUuid}")
    public ResponseWrapper<List<ProjectElementNode>> nodeElementsFiltered(
            @PartitionKey String partitionKey,
            Map<String, Object> model,
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "parentUuid") String parentUuid,
            @RequestBody ElementFilterForm filters
            ) {
        // Loaded outside the try, so only failures in the filtering itself are reported through
        // the wrapper.
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<List<ProjectElementNode>> response = ResponseWrapper.wrapOk();
        try {
            // Passes the project's altitude from the merged view plus every field of the filter
            // form. The argument order must match listNodeElementsFiltered exactly: neighbours
            // such as dateFrom/dateTo and altitudeFrom/altitudeTo share types, so a swap would
            // still compile but change which elements are returned.
            List<ProjectElementNode> elements = elementService.listNodeElementsFiltered(merged, merged.getAltitude(), parentUuid,
                    filters.getTags(), filters.isTagsAndOp(),
                    filters.getExclusionTarget(), filters.getExclusionView(), filters.getExclusions(), filters.isExclusionsAndOp(),
                    filters.getBuckets(), filters.getName(), filters.getDateFrom(),
                    filters.getDateTo(), filters.getAltitudeFrom(), filters.getAltitudeTo(),
                    filters.getUsed(), filters.getWithNoDate(), filters.getWithNoAltitude(),
                    filters.isStorageShowAll()
                    );
            response.setResponse(elements);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @GetMapping(value = "tree-element/{projectId}/{uuid}")
    public ResponseWrapper<JstreeElementNode> treeElement(@PartitionKey String partitionKey,
                                                          @PathVariable(value = "projectId") String projectId,
                                                          @PathVariable(value = "uuid") String uuid
    ) {
        // Unlike getElement, the lookup below is inside a try, so a service exception becomes an
        // error body instead of escaping.
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<JstreeElementNode> response = ResponseWrapper.wrapOk();
        try {
            JstreeElementNode nodeElement = elementService.selectJstreeElement(merged, uuid);
            // A null node is reported as code 4 without a payload, the same convention getElement
            // uses.
            if (nodeElement == null) {
                response.setCode(4);
            } else {
                response.setResponse(nodeElement);
            }
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setMessageError(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "tree/{projectId}/{parentUuid}")
    public ResponseEntity<List<JstreeElementNode>> treeNodeElements(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "parentUuid") String parentUuid,
            @RequestParam(defaultValue = "all") String result,
            @RequestParam(defaultValue = "none") String disable
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseEntity<List<JstreeElementNode>> response = null;
        try {
            List<JstreeElementNode> nodeElements = null;
            // result chooses the tree shape and defaults to all when the parameter is missing.
            // disable defaults to none and is forwarded to every branch except grouped.
            switch (result) {
                case "root":
                    // Returns the root-level nodes and ignores parentUuid entirely.
                    nodeElements = elementService.selectRootJstreeElementNode(merged, disable);
                    break;
                case "level":
                    // The typed listing is called with true as its third argument, fixing that
                    // flag for every level request.
                    nodeElements = elementService.listJstreeTypedNodeElements(merged, parentUuid, true, disable);
                    break;
                case "static":
                    // Static children of parentUuid, filtered by the disable value.
                    nodeElements = elementService.listJstreeStaticNodeElements(merged, parentUuid, disable);
                    break;
                case "grouped":
                    // The grouped listing takes no disable argument, so that parameter has no
                    // effect for result=grouped.
                    nodeElements = elementService.listJstreeGroupedNodeElements(merged, parentUuid);
                    break;
                default:
                    // Any other result value, including the default all, lists plain children.
                    // Only the exact uppercase ROOT maps to null here, unlike nodeStatistics which
                    // ignores case, so a value such as root is passed on as if it were a uuid.
                    nodeElements = elementService.listJstreeNodeElements(merged,
                            parentUuid.equals("ROOT") ? null : parentUuid, disable);
                    break;
            }
            response = new ResponseEntity<List<JstreeElementNode>>(nodeElements, HttpStatus.OK);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            // Any failure becomes an empty 404, so the client cannot tell an unknown parent from
            // another error.
            response =  new ResponseEntity<List<JstreeElementNode>>(HttpStatus.NOT_FOUND);
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "tree-full/{projectId}")
    public ResponseEntity<List<JstreeElementNode>> treeElements(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestParam(defaultValue = "none") String disable
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseEntity<List<JstreeElementNode>> response = null;
        try {
            // Returns the whole tree in one list, with disable forwarded as in the per-level
            // endpoint; failures again become an empty 404.
            List<JstreeElementNode> nodeElements = elementService.listJstreeElements(merged, disable);
            response = new ResponseEntity<List<JstreeElementNode>>(nodeElements, HttpStatus.OK);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response =  new ResponseEntity<List<JstreeElementNode>>(HttpStatus.NOT_FOUND);
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "tree-level/{projectId}")
    public ResponseEntity<List<JstreeElementNode>> treeLevelElements(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @RequestParam(defaultValue = "none") String disable
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseEntity<List<JstreeElementNode>> response = null;
        try {
            // Same shape as tree-full but asks the service for the level elements only.
            List<JstreeElementNode> nodeElements = elementService.listJstreeLevelElements(merged, disable);
            response = new ResponseEntity<List<JstreeElementNode>>(nodeElements, HttpStatus.OK);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response =  new ResponseEntity<List<JstreeElementNode>>(HttpStatus.NOT_FOUND);
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "action/{projectId}/{elementUuid}")
    public ResponseWrapper<ProjectClientAction> elementAction(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "elementUuid") String elementUuid,
            @RequestParam(required = false, defaultValue = "false") boolean forceActionOpen
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<ProjectClientAction> response = ResponseWrapper.wrapOk();
        // The element is identified by projectId and elementUuid from the path; the merged project
        // supplies the rest of the context.
        ProjectElementId pedi = ProjectElementId.of(projectId, elementUuid);
        try {
            // forceActionOpen is false when the parameter is absent; the service decides from the
            // element what action the client should perform and returns it as the payload.
            ProjectClientAction clientAction = actionService.execute(merged, pedi, forceActionOpen);
            response.setResponse(clientAction);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "hotlink/action/{projectId}/{elementUuid}")
    public ResponseWrapper<ProjectClientAction> hotlinkAction(
            @PartitionKey String partitionKey,
            @PathVariable(value = "projectId") String projectId,
            @PathVariable(value = "elementUuid") String elementUuid,
            @RequestParam String relative
    ) {
        ProjectMerged merged = localCache.getProject(partitionKey, projectId);
        ResponseWrapper<ProjectClientAction> response = ResponseWrapper.wrapOk();
        ProjectElementId pedi = ProjectElementId.of(projectId, elementUuid);
        try {
            // relative is a required query parameter, so Spring rejects a request without it
            // before this method runs. The service resolves it against the given element.
            ProjectClientAction clientAction = actionService.openRelativeToElement(merged, pedi, relative);
            response.setResponse(clientAction);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "file/action")
    public ResponseWrapper<ProjectClientAction> fileAction(
            @PartitionKey String partitionKey,
            @RequestParam String path
    ) {
        ResponseWrapper<ProjectClientAction> response = ResponseWrapper.wrapOk();
        try {
            // Paths.get runs inside the try, so a malformed path raises InvalidPathException and
            // becomes an error body. No project is loaded; only the partition key goes with the
            // path to the service.
            ProjectClientAction clientAction = actionService.openPath(partitionKey, Paths.get(path));
            response.setResponse(clientAction);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }
}
