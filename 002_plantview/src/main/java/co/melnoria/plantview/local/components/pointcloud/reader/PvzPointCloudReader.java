/*
 * Serves pvz point clouds by handing direct reads and surface grids to a PStreamer built by the
 * caller, which this reader then owns and closes.
 */
package co.melnoria.plantview.local.components.pointcloud.reader;

import co.melnoria.e57.spi.P;
import co.melnoria.e57.spi.PStreamer;
import co.melnoria.e57.spi.SP;
import co.melnoria.e57.spi.Spi;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

/**
 * Point cloud reader over pvz files, backed by a {@link PStreamer}.
 *
 */
class PvzPointCloudReader implements PointCloudReader {

    private final Path path;
    private final PStreamer streamer;

    PvzPointCloudReader(Path path, PStreamer streamer) {
        this.path = path;
        this.streamer = streamer;
    }

    @Override
    public Optional<P> read(float azimuth, float elevation) throws IOException {
        return streamer.read(azimuth, elevation);
    }

    @Override
    public Optional<float[]> elevationRange() throws IOException {
        // Each call opens its own read-only channel on the file and closes it before returning,
        // apart from the streamer's own access.
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
            return Optional.of(Spi.erange(channel));
        }
    }

    @Override
    public SP[][] readSurface(float azimuth, float elevation, int offset, int step) throws IOException {
        return streamer.readSurface(azimuth, elevation, offset);
    }

    @Override
    public void close() throws IOException {
        // Closing the reader closes the streamer, so neither read nor readSurface works after
        // close.
        streamer.close();
    }
}
