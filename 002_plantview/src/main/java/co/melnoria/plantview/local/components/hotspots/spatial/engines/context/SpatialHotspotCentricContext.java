/*
 * Logging context for a run centred on one hotspot, with each line prefixed by the hotspot id and
 * title. Its extra info overloads add the scan being examined, taken either from a project element
 * or from a candidate. Unlike the base logMessage, these build their text with String.concat, so a
 * null message or name throws a NullPointerException.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.context;

import co.melnoria.plantview.local.components.hotspots.spatial.SpatialElementHotspotCandidate;
import co.melnoria.plantview.local.components.hotspots.spatial.config.SpatialHotspotCentricConfig;
import co.melnoria.projects.domain.ProjectElement;
import co.melnoria.projects.domain.ProjectHotspot;

import org.slf4j.Logger;

public class SpatialHotspotCentricContext extends SpatialEngineContext<SpatialHotspotCentricConfig> {

    protected ProjectHotspot hotspot;

    public SpatialHotspotCentricContext(SpatialHotspotCentricConfig config, ProjectHotspot hotspot){
        super(config);
        this.hotspot = hotspot;
    }

    public <T extends SpatialElementHotspotCandidate<?>> void info(Logger logger, T candidate, String message){
        logger.info(logMessage(candidate, message));
    }
    public <T extends SpatialElementHotspotCandidate<?>> void info(Logger logger, T candidate, String message, Object ...args){
        logger.info(logMessage(candidate, message), args);
    }

    public void info(Logger logger, ProjectElement scan, String message){
        logger.info(logMessage(scan, message));
    }
    public void info(Logger logger, ProjectElement scan, String message, Object ...args){
        logger.info(logMessage(scan, message), args);
    }

    /**
     * For hotspot H1 titled Valve and scan u1 named Scan 3, this gives "H1 [Valve] <u1 [Scan 3]> -
     * message".
     */
    protected String logMessage(ProjectElement scan, String message){
        return resolveLogId()
                .concat(" <")
                .concat(scan.getId().getUuid())
                .concat(" [")
                .concat(scan.getName())
                .concat("]").concat(">")
                .concat(" - ")
                .concat(message)
        ;
    }

    /**
     * Same layout as the element form, but the scan uuid and name come from the candidate.
     */
    protected <T extends SpatialElementHotspotCandidate<?>> String logMessage(T candidate, String message){
        return resolveLogId()
                .concat(" <")
                .concat(candidate.getScanUuid())
                .concat(" [")
                .concat(candidate.getScanName())
                .concat("]").concat(">")
                .concat(" - ")
                .concat(message)
                ;
    }

    @Override
    protected String resolveLogId(){
        // Needs a non-null hotspot with an id and a title.
        return hotspot.getId().getHotspotId().concat(" [")
                .concat(hotspot.getTitle())
                .concat("]");
    }

}
