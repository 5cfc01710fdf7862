package co.melnoria.plantview.local.components.pointcloud.reader;

import co.melnoria.e57.spi.P;
import co.melnoria.e57.spi.PStreamer;
import co.melnoria.e57.spi.SP;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.vpz.spi.VpzScan;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/** Format-agnostic point cloud measurements. */
public interface PointCloudReader extends Closeable {

    /**
     * Measures the world point under the given view direction; empty when no point is
     * measured there.
     */
    Optional<P> read(float azimuth, float elevation) throws IOException;

    /**
     * Elevation range of the scan, or empty when none is available.
     */
    Optional<float[]> elevationRange() throws IOException;

    /**
     * Reads the grid of points around the given direction, {@code offset} pixels each way,
     * sampled every {@code step} pixels; may be {@code null}.
     */
    SP[][] readSurface(float azimuth, float elevation, int offset, int step) throws IOException;

    /** Opens a point cloud reader, dispatching on the scan format of the element. */
    static PointCloudReader open(BucketElement scanElement, Path scanPath) throws IOException {
        // Only VPZ is detected by mime type; every other element is read as pvz.
        if (MimeTypes.VPZ.is(scanElement)) {
            VpzScan scan = VpzScan.open(scanPath);
            // The scan is opened outside this try. If building the reader fails, no reader owns
            // the scan yet, so it is closed here before rethrowing.
            try {
                return new VpzPointCloudReader(scan);
            } catch (IOException | RuntimeException e) {
                scan.close();
                throw e;
            }
        }
        // PStreamer is sized from the element's stored dimension, not from the file.
        return new PvzPointCloudReader(scanPath, new PStreamer(scanPath,
                scanElement.getDimension().getWidth(), scanElement.getDimension().getHeight()));
    }
}
