/*
 * Carries the input and settings of one tolerance run, shared by every processor of the engine. It
 * holds the scan, its path, the mutable candidate list, the tolerance converted to metres and an
 * elevation window in radians. Surface settings are read once per class load from the environment.
 * It also builds log lines prefixed with the scan's id and name, adding a candidate's id and name
 * when one is given. Its number-formatting helpers render coordinates and angles for those lines.
 * initializeServices must be called before messages() returns anything but null.
 */
package co.melnoria.plantview.local.components.pointcloud.engines.tolerance;

import co.melnoria.components.engines.ContextBase;
import co.melnoria.components.env.Environment;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.leaflet.Point;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.Position;
import co.melnoria.projects.domain.ProjectElementNode;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;

public class ToleranceContext extends ContextBase {

    // *************************************************************************
    // ELEVATION HANDLER
    // *************************************************************************

    static class ElevationHandler {

        /**
         * Bounds are kept in radians; degree values are produced only for logging.
         */
        private float elevationMinRad;
        private float elevationMaxRad;

        /**
         * Only the first two entries are read, as minimum then maximum, so the array needs at
         * least two elements.
         */
        public ElevationHandler(float[] elevationRange) {
            this.elevationMinRad = elevationRange[0];
            this.elevationMaxRad = elevationRange[1];
        }

        /**
         * The pitch arrives in degrees and both bounds are inclusive; for example, 45° becomes
         * about 0.785 rad, inside the full ±1.5708 rad window.
         */
        public boolean isInRange(float pitchDeg) {

            double pitchRad = Math.toRadians(pitchDeg);
            return pitchRad >= elevationMinRad && pitchRad <= elevationMaxRad;
        }
    }

    // *************************************************************************
    // CONFIGURATION
    // *************************************************************************

    private static final int SURFACE_TARGET_OFFSET = Environment.getInteger("viinplan.scan_tolerance.surface.target_offset", 100);
    /**
     * Compared with >= against a surface's filled percentage, so with the default 10 a surface
     * exactly 10% filled passes.
     */
    private static final int SURFACE_POINT_CLOUD_PERCENTAGE = Environment.getInteger("viinplan.scan_tolerance.surface.point_cloud_perc", 10);
    /**
     * Read raw here; the getter raises any value below 1 to 1.
     */
    private static final int SURFACE_VPZ_STEP = Environment.getInteger("viinplan.scan_tolerance.surface.vpz_step", 5);
    /**
     * Plus and minus π/2 radians, so the default window accepts pitches from -90° to 90°.
     */
    private static final float[] FULL_ELEVATION_RANGE = new float[]{-1.5707964F, 1.5707964F};

    // *************************************************************************
    // STATE
    // *************************************************************************

    private final String logId;
    private final ProjectMerged projectMerged;
    private final ProjectElementNode scan;
    private final Path scanPath;
    private final ElevationHandler elevationHandler;
    /**
     * Candidates are shared by reference and changed in place by the processors; their positions
     * are the indexes reported in the response.
     */
    private final List<ToleranceCandidate> candidates;
    /**
     * Holds metres, after the constructor divides the raw input by 100.
     */
    private final double tolerance;

    // *************************************************************************
    // ACCESSORS
    // *************************************************************************

    public ProjectMerged getProjectMerged() {
        return projectMerged;
    }

    public ProjectElementNode getScan() {
        return scan;
    }

    public Path getScanPath() {
        return scanPath;
    }

    public List<ToleranceCandidate> getCandidates() {
        return candidates;
    }

    public double getTolerance() {
        return tolerance;
    }

    // *************************************************************************
    // SERVICES
    // *************************************************************************

    protected LocalMessages messages;

    /**
     * Returns null until initializeServices has run.
     */
    public LocalMessages messages() {
        return messages;
    }

    public ToleranceContext(ProjectMerged projectMerged, ProjectElementNode scan, Path scanPath,
                            float[] elevationRange, List<ToleranceCandidate> candidates, float tolerance) {
        this.projectMerged = projectMerged;
        this.scan = scan;
        this.scanPath = scanPath;
        // A null range falls back to the full ±90° window.
        this.elevationHandler = new ElevationHandler(Objects.nonNull(elevationRange) ? elevationRange : FULL_ELEVATION_RANGE);
        this.candidates = candidates;
        // The raw value is divided by 100; for example, 25 becomes a tolerance of 0.25.
        this.tolerance = tolerance / 100.0;

        // define log id
        this.logId = scan.getId().getUuid().concat(" [").concat(scan.getName()).concat("]");
    }

    /**
     * Supplies the message bundle after construction, which is why messages is not final.
     */
    public void initializeServices(LocalMessages messages) {
        this.messages = messages;
    }

    public static ToleranceContext newContext(ProjectMerged projectMerged, ProjectElementNode scan, Path scanPath,
                                              float[] elevationRange, List<ToleranceCandidate> candidates, float tolerance) {
        return new ToleranceContext(projectMerged, scan, scanPath, elevationRange, candidates, tolerance);
    }

    public String logId() {
        return logId;
    }

    public int getSurfaceTargetOffset() {
        return SURFACE_TARGET_OFFSET;
    }

    public int getSurfacePointCloudPercentage() {
        return SURFACE_POINT_CLOUD_PERCENTAGE;
    }

    public int getSurfaceVpzStep() {
        // Raises zero or negative settings to 1; for example, a configured 0 is returned as 1.
        return Math.max(1, SURFACE_VPZ_STEP);
    }

    public boolean isPitchInRange(float pitchDeg) {
        return elevationHandler.isInRange(pitchDeg);
    }

    public boolean noPitchInRange(float pitchDeg) {
        return !isPitchInRange(pitchDeg);
    }

    /**
     * Converts the stored radians back to degrees; the default bound gives about -90.00.
     */
    public float getElevationMinDeg() {
        return (float) Math.toDegrees(elevationHandler.elevationMinRad);
    }

    public float getElevationMaxDeg() {
        return (float) Math.toDegrees(elevationHandler.elevationMaxRad);
    }

    // *************************************************************************
    // LOGGER MESSAGES
    // *************************************************************************

    public void info(Logger logger, ToleranceCandidate candidate, String message) {
        logger.info(logMessage(candidate, message));
    }

    public void info(Logger logger, ToleranceCandidate candidate, String message, Object... args) {
        logger.info(logMessage(candidate, message), args);
    }

    /**
     * Builds the prefix from the scan id and name, then the candidate's uuid and name in angle
     * brackets, then " - " and the message.
     */
    protected String logMessage(ToleranceCandidate candidate, String message) {
        return logId.concat(" <").concat(candidate.getUuid()).concat(" [").concat(candidate.getName()).concat("]").concat(">")
                .concat(" - ").concat(message);
    }

    // *************************************************************************
    // UTILS
    // *************************************************************************

    public static List<Integer> toValidIndexes(List<?> candidates) {
        // Returns the indexes 0 to size-1 whatever the elements hold; a list of three gives [0, 1,
        // 2].
        return IntStream.range(0, candidates.size()).boxed().collect(Collectors.toList());
    }

    public String format(Position position, int scale) {
        return format_yaw_pitch(position.getYaw(), position.getPitch(), scale);
    }

    public String format(LayerLocatorService.SpaceAxes spaceAxes, int scale) {
        return format_yaw_pitch(spaceAxes.getYaw(), spaceAxes.getPitch(), scale);
    }

    public String format(Coords coords, int scale) {
        return format_xyz(coords.getX(), coords.getY(), coords.getZ(), scale);
    }

    public String format(Point point, int scale) {
        return format_xy(point.getX(), point.getY(), scale);
    }

    public String format(Point3 point, int scale) {
        return format_xyz(point.getX(), point.getY(), point.getZ(), scale);
    }

    public String format(double number, int scale) {
        // The scale becomes the precision of the pattern, so format(1.23456, 2) gives "1.23" under
        // the default locale, whose decimal separator String.format applies.
        return String.format("%1." + scale + "f", number);
    }

    private String format_xy(double x, double y, int scale) {
        return String.format("x=%1$." + scale + "f, y=%2$." + scale + "f", x, y);
    }

    private String format_xyz(double x, double y, double z, int scale) {
        // Reuses the x/y text and appends z through the single-number formatter, so all three
        // share one scale.
        return format_xy(x, y, scale).concat(", z=").concat(format(z, scale));
    }

    private String format_yaw_pitch(double yaw, double pitch, int scale) {
        return String.format("yaw=%1$." + scale + "f, pitch=%2$." + scale + "f", yaw, pitch);
    }
}
