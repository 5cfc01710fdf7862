/*
 * Serves vpz scans by measuring one direction at a time on the scan. A surface grid is built from
 * repeated single measurements, spaced by the angular size of one pixel column.
 */
package co.melnoria.plantview.local.components.pointcloud.reader;

import co.melnoria.e57.spi.P;
import co.melnoria.e57.spi.SP;
import co.melnoria.plantview.local.components.io.metadata.VpzMetadataReader;
import co.melnoria.vpz.spi.Measurement;
import co.melnoria.vpz.spi.VpzScan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Point cloud reader over vpz files: each direction is measured on the scan.
 *
 */
class VpzPointCloudReader implements PointCloudReader {

    /**
     * Fills both index slots of every P and SP built here.
     */
    private static final int NO_INDEX = -1;

    private final VpzScan scan;

    private final double degreesPerPixel;

    VpzPointCloudReader(VpzScan scan) throws IOException {
        this.scan = scan;
        // Gives the degrees per pixel column, taking the column count from the metadata JSON when
        // present and otherwise from the header width; with 10000 columns each pixel spans 0.036
        // degrees.
        this.degreesPerPixel = 360.0 / VpzMetadataReader.readColumns(scan.header().metaJson)
                .orElse(scan.header().width);
    }

    @Override
    public Optional<P> read(float azimuth, float elevation) throws IOException {
        Measurement measurement = scan.measure(azimuth, elevation);
        double[] realPoint = measurement.realPoint;
        // A measurement without a real point becomes an empty result rather than an exception.
        if (realPoint == null) {
            return Optional.empty();
        }
        return Optional.of(new P(NO_INDEX, NO_INDEX, (float) realPoint[0], (float) realPoint[1], (float) realPoint[2]));
    }

    @Override
    public Optional<float[]> elevationRange() throws IOException {
        return VpzMetadataReader.readElevationRange(scan.header().metaJson);
    }

    @Override
    public SP[][] readSurface(float azimuth, float elevation, int offset, int step) throws IOException {
        List<SP[]> rows = new ArrayList<>();
        // Rows run from the highest elevation down, because dy is subtracted. With offset 4 and
        // step 2, dy takes the values -4, -2, 0, 2 and 4, giving up to five rows of five cells.
        // step must be positive, or the loop never ends.
        for (int dy = -offset; dy <= offset; dy += step) {
            double rowElevation = elevation - dy * degreesPerPixel;
            if (rowElevation < -90.0 || rowElevation > 90.0) {
                continue; // beyond the pole
            }
            List<SP> row = new ArrayList<>();
            for (int dx = -offset; dx <= offset; dx += step) {
                // The azimuth is shifted without being wrapped into any range.
                float rowAzimuth = (float) (azimuth + dx * degreesPerPixel);
                row.add(new SP(NO_INDEX, NO_INDEX, read(rowAzimuth, (float) rowElevation)));
            }
            rows.add(row.toArray(new SP[row.size()]));
        }
        // Null when every row fell beyond a pole or when offset is negative.
        return rows.isEmpty() ? null : rows.toArray(new SP[rows.size()][]);
    }

    @Override
    public void close() throws IOException {
        scan.close();
    }
}
