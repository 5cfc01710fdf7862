/*
 * Computes a CRC32 over a file by streaming it in 64 KiB chunks, so a large file is never held in
 * memory.
 */
package co.melnoria.plantview.local.components.io.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

/**
 * CRC32 of the file content as 8 lower-case hex digits.
 */
public class ChecksumCRC32Reader implements ChecksumReader {

	@Override
	public String checksum(Path file) throws IOException {
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[64 * 1024];
		try (InputStream in = Files.newInputStream(file)) {
			int n;
			while ((n = in.read(buffer)) > 0) {
				crc.update(buffer, 0, n);
			}
		}
		// %08x pads to eight digits, so checksums compare as fixed-width strings; e.g. the value
		// 0xABC becomes "00000abc".
		return String.format("%08x", crc.getValue());
	}
}
