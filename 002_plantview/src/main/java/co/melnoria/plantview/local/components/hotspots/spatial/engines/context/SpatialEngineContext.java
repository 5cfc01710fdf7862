/*
 * Holds the configuration and services shared by the processors of one spatial run. It offers them
 * point cloud reading, tilt correction, layer lookup, prefixed logging and number formatting. The
 * service fields stay null until initializeServices is called after construction, so it must come
 * before any method that uses them. A point cloud read resolves the scan path, checks that it is a
 * regular file, takes a read permit and opens a reader, and any failure becomes a
 * HotspotSpatialException. Each log helper puts the id from the subclass's resolveLogId in front
 * of the message.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.context;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.e57.spi.P;
import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.hotspots.service.HotspotSpatialService;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialElementHotspot;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialLayer;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialLayerService;
import co.melnoria.plantview.local.components.hotspots.spatial.config.SpatialConfig;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.leaflet.Point;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.plantview.local.components.pointcloud.reader.PointCloudReader;
import co.melnoria.plantview.local.components.pointcloud.reader.TiltCorrection;
import co.melnoria.plantview.local.components.pointcloud.service.TiltCorrectionService;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.zoomify.service.ZoomifyService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.Position;
import co.melnoria.projects.domain.ProjectElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;

import org.slf4j.Logger;

public abstract class SpatialEngineContext<CFG extends SpatialConfig<?>> {
    
    protected HotspotSpatialService spatialService;
    protected ProjectElementService elementService;
    protected IOService ioService;
    protected TiltCorrectionService tiltCorrectionService;
    
    protected LocalMessages messages;
    
    /**
     * Built in initializeServices from the merged project, the element service and the zoomify
     * service; the zoomify service is not kept as a field.
     */
    protected SpatialLayerService layerCache;

    protected CFG config;

    public CFG config(){
        return config;
    }
    
    public LocalMessages messages() {
        return messages;
    }

    public SpatialEngineContext(CFG config){
        this.config = config;
    }

    /**
     * Needs config set, because it reads getProjectMerged from it. Calling it again replaces every
     * service and builds a new layer cache.
     */
    public void initializeServices(  HotspotSpatialService spatialService
                                   , ProjectElementService elementService
                                   , ZoomifyService zoomifyService
                                   , IOService ioService
                                   , TiltCorrectionService tiltCorrectionService
                                   , LocalMessages messages
    ){
        this.spatialService = spatialService;
        this.elementService = elementService;
        this.ioService = ioService;
        this.tiltCorrectionService = tiltCorrectionService;
        this.messages = messages;
        this.layerCache = SpatialLayerService.with
            ( this.config.getProjectMerged()
            , this.elementService
            , zoomifyService
        )
        ;
    }

    /**
     * Finds the layer of the scan's parent element by its parent uuid, not the layer of the scan
     * itself.
     */
    public SpatialLayer getSpatialLayer(ProjectElement scan){
        return getSpatialLayer(scan.getParentUuid());
    }

    public SpatialLayer getSpatialLayer(String uuid){
        return layerCache.getLayerByUuid(uuid);
    }


    /**
     * Reads the point cloud of a scan at the given direction, holding a read permit on the scan file while reading.
     * @param element scan
     * @param spaceAxes direction
     * @return the point read, if any
     */
    public Optional<P> readPointCloud(ProjectElement element, LayerLocatorService.SpaceAxes spaceAxes){
        return this.readPointCloud(element.getBucketElement(), spaceAxes);
    }

    /**
     * validateScanPath runs outside the try, so its not-found exception propagates unwrapped.
     * Resources close in reverse order, the reader first and then the permit. A
     * HotspotSpatialException, such as the scan-updating one from beginScanRead, is rethrown
     * unchanged; every other exception is wrapped with the point cloud error message. Yaw and
     * pitch are narrowed to float for the reader, and an empty Optional from it is returned as is.
     */
    public Optional<P> readPointCloud(BucketElement scan, LayerLocatorService.SpaceAxes spaceAxes){
        final Path scanPath = this.validateScanPath(scan);
        try (var permit = this.beginScanRead(scanPath)) {
            try (var reader = PointCloudReader.open(scan, scanPath)) {
                return reader.read((float) spaceAxes.getYaw(), (float) spaceAxes.getPitch());
            }
        } catch (HotspotSpatialException x){
            throw x;
        } catch (Exception x){
            throw new HotspotSpatialException(messages.projectHotspotSpatialPointCloudError(ThrowableUtils.resolveCauseMessage(x)), x);
        }
    }

    public LayerLocatorService.SpaceAxes correctTilt(BucketElement scan, LayerLocatorService.SpaceAxes axes){
        // Looks up the scan's correction within the merged project and applies it to the given
        // axes.
        return tiltCorrectionService.correctionOf(config.getProjectMerged(), scan).apply(axes);
    }

    public TiltCorrection tiltCorrection(BucketElement scan, PointCloudReader reader){
        // This overload also passes an already open reader to the lookup.
        return tiltCorrectionService.correctionOf(config.getProjectMerged(), scan, reader);
    }

    public Path validateScanPath(BucketElement scan){
        // The path is built from the project's local path, the project and the scan. Anything that
        // is not a regular file, whether missing or a directory, fails with the short path of the
        // scan id.
        var scanPath = ioService.elementPath(config.getProjectMerged().localPath(), config.getProjectMerged().getProject(), scan);
        if (!Files.isRegularFile(scanPath)){
            throw new HotspotSpatialException(messages.projectHotspotSpatialPvzNotFound(scan.getId().toShortPath()));
        }
        return scanPath;
    }

    /**
     * The caller owns the returned permit and must close it, as readPointCloud does with
     * try-with-resources. An update in progress becomes the scan-updating HotspotSpatialException.
     */
    public FileUpdateRegistry.Permit beginScanRead(Path scanPath){
        try {
            return ioService.beginRead(scanPath);
        } catch (FileUpdateRegistry.FileUpdatingException x){
            throw new HotspotSpatialException(messages.scanUpdating(), x);
        }
    }

    /**
     * Sorts by ascending distance from each hotspot's own scan. A NaN distance compares equal to
     * any value, because both tests fail.
     */
    public Comparator<SpatialElementHotspot> sortSpatialElementHotspotByDistanceFromOwnScan = (first, second)->{
        double firstDist = first.distanceFromOwnScan();
        double secondDist = second.distanceFromOwnScan();
        if (firstDist < secondDist) { return -1; }
        if (firstDist > secondDist) { return 1; }
        return 0;
    };

    public void debug(Logger logger, String message){
        logger.debug(logMessage(message));
    }
    public void debug(Logger logger, String message, Object ...args){
        logger.debug(logMessage(message), args);
    }

    public void info(Logger logger, String message){ logger.info(logMessage(message));  }
    public void info(Logger logger, String message, Object ...args){
        logger.info(logMessage(message), args);
    }

    public void warn(Logger logger, String message){
        logger.warn(logMessage(message));
    }
    public void warn(Logger logger, String message, Object ...args){
        logger.warn(logMessage(message), args);
    }

    public void error(Logger logger, String message){
        logger.error(logMessage(message));
    }
    public void error(Logger logger, String message, Object ...args){
        logger.error(logMessage(message), args);
    }
    public void error(Logger logger, String message, Throwable error){
        logger.error(logMessage(message), error);
    }
    public void error(Logger logger, Throwable error){
        // The message comes from the resolved cause, and the full throwable is still passed so the
        // stack trace is logged.
        logger.error(logMessage(ThrowableUtils.resolveCauseMessage(error)), error);
    }

    protected String logMessage(String message){
        // A null message becomes empty, so a null logged under log id H1 [Title] reads "H1 [Title]
        // - ". Only this base method has that guard.
        return resolveLogId().concat(" - ").concat(Optional.ofNullable(message).orElse(""));
    }

    /**
     * Supplies the prefix for every log line, such as the hotspot or scan the run is centred on.
     */
    protected abstract String resolveLogId();

    public String format(Position position, int scale){
        return format_yaw_pitch(position.getYaw(), position.getPitch(), scale);
    }

    public String format(LayerLocatorService.SpaceAxes spaceAxes, int scale){
        return format_yaw_pitch(spaceAxes.getYaw(), spaceAxes.getPitch(), scale);
    }

    public String format(Coords coords, int scale){
        return format_xyz(coords.getX(), coords.getY(), coords.getZ(), scale);
    }

    public String format(Point point, int scale){
        return format_xy(point.getX(), point.getY(), scale);
    }

    public String format(Point3 point, int scale){
        return format_xyz(point.getX(), point.getY(), point.getZ(), scale);
    }

    public String format(double number, int scale){
        // With scale 2 the pattern is "%1.2f", so 3.14159 becomes "3.14". String.format uses the
        // default locale, so the decimal separator can be a comma.
        return String.format("%1." + scale + "f", number);
    }

    private String format_xy(double x, double y, int scale){
        // With scale 2, x 1.234 and y 5.678 give "x=1.23, y=5.68".
        return String.format("x=%1$." + scale + "f, y=%2$." + scale + "f", x, y);
    }

    private String format_xyz(double x, double y, double z, int scale){
        // Adds z with the same scale, for example "x=1.00, y=2.00, z=3.00".
        return format_xy(x, y, scale).concat(", z=").concat(format(z, scale));
    }

    private String format_yaw_pitch(double yaw, double pitch, int scale){
        // With scale 1, yaw 90.25 and pitch -10 give "yaw=90.3, pitch=-10.0"; rounding follows
        // Formatter's half-up rule.
        return String.format("yaw=%1$." + scale + "f, pitch=%2$." + scale + "f", yaw, pitch);
    }
}
