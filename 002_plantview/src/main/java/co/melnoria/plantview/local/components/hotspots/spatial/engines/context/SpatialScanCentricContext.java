/*
 * Logging context for a run centred on one scan node, which is given at construction and returned
 * by scan(). Lines are prefixed with the scan uuid and name, and the candidate overloads add the
 * hotspot id and title.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.context;

import co.melnoria.plantview.local.components.hotspots.spatial.SpatialElementHotspotCandidate;
import co.melnoria.plantview.local.components.hotspots.spatial.config.SpatialScanCentricConfig;
import co.melnoria.projects.domain.ProjectElementNode;

import org.slf4j.Logger;

public class SpatialScanCentricContext extends SpatialEngineContext<SpatialScanCentricConfig> {
    
    private ProjectElementNode scan;
    
    public ProjectElementNode scan() {
        return scan;
    }

    public SpatialScanCentricContext(SpatialScanCentricConfig config, ProjectElementNode scan){
        super(config);
        this.scan = scan;
    }

    public <T extends SpatialElementHotspotCandidate<?>> void info(Logger logger, T candidate, String message){
        logger.info(logMessage(candidate, message));
    }
    public <T extends SpatialElementHotspotCandidate<?>> void info(Logger logger, T candidate, String message, Object ...args){
        logger.info(logMessage(candidate, message), args);
    }

    /**
     * For scan u1 named Scan 3 and candidate hotspot H1 titled Valve, this gives "u1 [Scan 3] <H1
     * [Valve]> - message". A null message throws here, as concat does not accept null.
     */
    protected <T extends SpatialElementHotspotCandidate<?>> String logMessage(T candidate, String message){
        return resolveLogId()
                .concat(" <")
                .concat(candidate.getHotspotId())
                .concat(" [")
                .concat(candidate.getHotspotTitle())
                .concat("]").concat(">")
                .concat(" - ")
                .concat(message);
    }

    @Override
    protected String resolveLogId(){
        // Needs a non-null scan with an id and a name.
        return scan.getId().getUuid().concat(" [").concat(scan.getName()).concat("]");
    }
}
