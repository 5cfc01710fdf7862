/*
 * Serves a file as a Spring resource while holding a read permit from FileUpdateRegistry. open
 * takes the permit first and then opens one FileChannel, which every input stream reads through.
 * close shuts that channel and then gives the permit back. The length is fixed when the file is
 * opened.
 */
package co.melnoria.plantview.local.components.io.update;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.springframework.core.io.AbstractResource;

/**
 * A file resource streamed while a read permit is held; {@link #close()} releases the permit once the
 * body has been written (see FileResponses.closeAtRequestEnd).
 */
public class ReadPermitResource extends AbstractResource implements Closeable {

	private final Path path;
	private final FileUpdateRegistry.Permit permit;
	private final FileChannel channel;
	private final long size;

	private ReadPermitResource(Path path, FileUpdateRegistry.Permit permit, FileChannel channel) throws IOException {
		this.path = path;
		this.permit = permit;
		this.channel = channel;
		// The size is read once here, so contentLength keeps reporting the length seen at open
		// time.
		this.size = channel.size();
	}

	/**
	 * Takes a read permit and opens the file; throws FileUpdatingException while the file is rewritten
	 * and NoSuchFileException when it is missing (the permit is then released).
	 */
	public static ReadPermitResource open(FileUpdateRegistry registry, Path path) throws IOException {
		FileUpdateRegistry.Permit permit = registry.beginRead(path);
		FileChannel channel = null;
		try {
			channel = FileChannel.open(path, StandardOpenOption.READ);
			return new ReadPermitResource(path, permit, channel);
		} catch (IOException | RuntimeException e) {
			if (channel != null) {
				channel.close();
			}
			permit.close();
			throw e;
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Rewinds the shared channel so each new stream starts at byte 0. The streams are not
		// independent, because they all move the same channel position.
		return Channels.newInputStream(channel.position(0));
	}

	@Override
	public long contentLength() {
		return size;
	}

	@Override
	public boolean exists() {
		// Stays true until close shuts the channel.
		return channel.isOpen();
	}

	@Override
	public File getFile() {
		return path.toFile();
	}

	@Override
	public String getFilename() {
		return path.getFileName().toString();
	}

	@Override
	public String getDescription() {
		return "file [" + path.toAbsolutePath() + "]";
	}

	@Override
	public void close() throws IOException {
		try {
			channel.close();
		} finally {
			// Runs in finally, so the permit is released even when closing the channel throws.
			permit.close();
		}
	}
}
