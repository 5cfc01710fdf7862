/*
 * A web controller for moving hotspots to the spatial model, in two steps over HTTP POST. analyze
 * lists the element hotspots that would be moved for the given hotspot ids. migrate runs the move
 * for one hotspot through the migration service and passes on the engine's code and message. Both
 * look up the merged project from the partition key and project id. Both start from an OK
 * ResponseWrapper and turn failures into an error message instead of throwing.
 */
package co.melnoria.plantview.local.web.controller.hotspots;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.hotspots.service.HotspotSpatialMigrationService;
import co.melnoria.plantview.local.components.hotspots.service.HotspotSpatialService;
import co.melnoria.plantview.local.components.hotspots.spatial.config.SpatialHotspotCentricConfig;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.SpatialEngineException;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.SpatialEngineResponse;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementHotspot;
import co.melnoria.projects.domain.ProjectHotspot;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("/hotspots/spatial/migration")
public class HotspotSpatialMigrationController {

    protected static final Logger logger =
            LoggerFactory.getLogger( HotspotSpatialMigrationController.class );
    
    /**
     * Request body for migrate. Only id, distance and tolerance are passed on by migrate; ehids is
     * bound and printed but not read there.
     */
    public static class MigrationRequestDTO {
        
        private ProjectHotspot.ProjectHotspotId id;
        private List<BaseProjectElementHotspot.ProjectElementHotspotId> ehids;
        
        private int distance;
        private int tolerance;

        public ProjectHotspot.ProjectHotspotId getId() {
            return id;
        }

        public void setId(ProjectHotspot.ProjectHotspotId id) {
            this.id = id;
        }

        public List<BaseProjectElementHotspot.ProjectElementHotspotId> getEhids() {
            return ehids;
        }

        public void setEhids(List<BaseProjectElementHotspot.ProjectElementHotspotId> ehids) {
            this.ehids = ehids;
        }

        public int getDistance() {
            return distance;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }

        public int getTolerance() {
            return tolerance;
        }

        public void setTolerance(int tolerance) {
            this.tolerance = tolerance;
        }

        @Override
        public String toString() {
            return "MigrationRequestDTO ["
                    + (id != null ? "id=" + id + ", " : "")
                    + (ehids != null ? "ehids=" + ehids + ", " : "")
                    + "distance=" + distance + ", tolerance=" + tolerance + "]";
        }
        
    }
    
    @Autowired
    private LocalProjectCache localProjectcache;
    
    @Autowired
    private HotspotSpatialService spatialService;
    
    @Autowired
    private HotspotSpatialMigrationService migrationService;

    @ResponseBody
    @PostMapping("analyze/{projectId}")
    public ResponseWrapper<List<ProjectElementHotspot>> analyze(
            @PartitionKeyHandlerMethodArgumentResolver.PartitionKey
            String partitionKey, @PathVariable String projectId,
            @RequestBody List<String> hotspotIds) {
        // Starts as OK. It stays OK unless the catch block below sets an error message.
        ResponseWrapper<List<ProjectElementHotspot>> response = ResponseWrapper.wrapOk();
        // Sits outside the try, so a failure while looking up the project is not turned into an
        // error response here.
        ProjectMerged projectMerged =
                localProjectcache.getProject(partitionKey, projectId);
        try {
            List<ProjectElementHotspot> toMigrate =
                spatialService.listProjectElementHotspotsToMigrate(
                        projectMerged, hotspotIds);
            response.setResponse(toMigrate);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setMessageError(t.getMessage());
        }
        return response;
    }
    
    @ResponseBody
    @PostMapping("{projectId}")
    public ResponseWrapper<List<BaseProjectElementHotspot>> migrate(
            @PartitionKeyHandlerMethodArgumentResolver.PartitionKey
            String partitionKey, @PathVariable String projectId,
            @RequestBody MigrationRequestDTO request) {
        ResponseWrapper<List<BaseProjectElementHotspot>> response = ResponseWrapper.wrapOk();
        ProjectMerged projectMerged =
                localProjectcache.getProject(partitionKey, projectId);
        try {
            // Builds the spatial config from the project, hotspot id, distance and tolerance, in
            // that order.
            SpatialEngineResponse migrationResponse = migrationService.migrate(
                    SpatialHotspotCentricConfig.with(projectMerged,
                            request.getId(),
                            request.getDistance(),
                            request.getTolerance()));
            // On success the wrapper takes its code and message straight from the engine response,
            // replacing the OK code set above.
            response.setCode(migrationResponse.getCode());
            response.setMessage(migrationResponse.getMessage());
        } catch (Throwable error) {
            // Looks through the cause chain. If a SpatialEngineException is found anywhere in it,
            // the client gets the engine's own response message, and nothing is logged.
            if (ThrowableUtils.isInstanceOfCause(error,
                    SpatialEngineException.class)) {
                response.setMessageError(
                        ThrowableUtils.findInstanceOfCause(error, SpatialEngineException.class).
                        getResponse().getMessage()); 
            } else {
                // Any other failure returns the message that ThrowableUtils resolves from the
                // cause chain.
                response.setMessageError(
                        ThrowableUtils.resolveCauseMessage(error));
                // A HotspotSpatialException in the chain is only returned to the client, not
                // logged. Any other failure is also logged with its stack trace.
                if (ThrowableUtils.isNotInstanceOfCause(error,
                        HotspotSpatialException.class)) {
                    logger.error(error.getMessage(), error);
                }
            }
        }
        return response;
    }
    
}
