/*
 * Contract for a file-content checksum returned as a string; ChecksumCRC32Reader provides the
 * CRC32 form.
 */
package co.melnoria.plantview.local.components.io.service;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Checksum of a file's content, as stored on bucket elements to notice changed files.
 */
public interface ChecksumReader {

	String checksum(Path file) throws IOException;
}
