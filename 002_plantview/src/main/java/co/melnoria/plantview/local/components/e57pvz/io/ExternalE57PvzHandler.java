/*
 * Handles two operations on .e57 files. listScans reads the file header, follows it to the XML
 * section, and parses the scan list. It leaves out the last 4 bytes of every page and refuses
 * documents with a DOCTYPE. compress launches the configured program for one scan and checks both
 * its exit code and its output file. The program's combined output goes to a log file in the work
 * folder, and its tail is appended to error messages.
 */
package co.melnoria.plantview.local.components.e57pvz.io;

import co.melnoria.components.env.EnvironmentConfiguration;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs the outside E57 -> PVZ compressor, whose program is the setting
 * {@code viinplan.e57pvz.compressor.path}, once per scan:
 * {@code <compressor> <input .e57> <scan index> <output .pvz>}; exit code 0 and a non-empty output
 * file mean success. The scans of an .e57 file are read from its XML section (ASTM E2807 layout).
 */
public class ExternalE57PvzHandler {

	private static final Logger logger = LoggerFactory.getLogger(ExternalE57PvzHandler.class);

	public static final String COMPRESSOR_PATH = "viinplan.e57pvz.compressor.path";

	/**
	 * Maximum number of log characters appended to an error message.
	 */
	private static final int TAIL = 2000;

	@Autowired
	private EnvironmentConfiguration environmentConfiguration;

	/**
	 * Names of the scans of the .e57 file, in index order ("" for an unnamed scan).
	 */
	public List<String> listScans(Path e57) throws IOException {
		byte[] xml;
		try (FileChannel ch = FileChannel.open(e57, StandardOpenOption.READ)) {
			// Reads the first 48 bytes, looping because a channel read may return fewer. A shorter
			// file never fills the signature, so it fails the check below.
			ByteBuffer h = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
			while (h.hasRemaining() && ch.read(h) >= 0) {
			}
			h.flip();
			byte[] signature = new byte[8];
			if (h.remaining() == 48) {
				h.get(signature);
			}
			if (!"ASTM-E57".equals(new String(signature, StandardCharsets.US_ASCII))) {
				throw new IOException("Not an E57 file: " + e57.getFileName());
			}
			// Offset 24 holds three little-endian longs: the XML section's physical position, its
			// length and the page size.
			h.position(24);
			long position = h.getLong();
			long length = h.getLong();
			long pageSize = h.getLong();
			// A page must be larger than its 4 skipped bytes. The XML must fit in one byte array,
			// which caps its length at Integer.MAX_VALUE.
			if (pageSize <= 4 || length <= 0 || length > Integer.MAX_VALUE) {
				throw new IOException("Corrupted E57 header: " + e57.getFileName());
			}
			xml = new byte[(int) length];
			int done = 0;
			while (done < xml.length) {
				// Copies the XML page by page, leaving out each page's last 4 bytes. With pageSize
				// 1024 and position 1000, 20 bytes (1000–1019) are read. Position 1020 then falls
				// in the skipped tail, so it jumps to 1024.
				long inPage = position % pageSize;
				if (inPage >= pageSize - 4) {
					position += pageSize - inPage;
					continue;
				}
				int n = (int) Math.min(xml.length - done, pageSize - 4 - inPage);
				ByteBuffer b = ByteBuffer.wrap(xml, done, n);
				while (b.hasRemaining()) {
					// The wrapped buffer's position starts at done, so position + b.position() -
					// done is the file offset of the next byte to read. A -1 result before the
					// chunk is full means the file ends early.
					if (ch.read(b, position + b.position() - done) < 0) {
						throw new EOFException("Truncated E57 file: " + e57.getFileName());
					}
				}
				done += n;
				position += n;
			}
		}
		List<String> scans = new ArrayList<>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes parsing fail, so no DTD or external entity in the file is
			// processed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
			Element data3D = child(root, "data3D");
			// Scans are the vectorChild elements directly under data3D, in document order, which
			// is their index order. A missing data3D gives an empty list.
			for (Node n = data3D == null ? null : data3D.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "vectorChild".equals(n.getNodeName())) {
					Element name = child((Element) n, "name");
					// A scan without a name element still takes its place in the list, which keeps
					// the indexes aligned.
					scans.add(name == null ? "" : name.getTextContent().trim());
				}
			}
		} catch (Exception x) {
			throw new IOException("Unreadable E57 XML section in " + e57.getFileName() + ": " + x.getMessage(), x);
		}
		return scans;
	}

	/**
	 * Compresses one scan into workFolder/pvzName and returns that file.
	 */
	public Path compress(Path e57, int scanIndex, Path workFolder, String pvzName) throws IOException, InterruptedException {
		// Looked up on every call rather than kept in a field.
		Path program = environmentConfiguration.getPath(COMPRESSOR_PATH, null);
		if (program == null || !Files.isRegularFile(program)) {
			throw new IOException("E57 to PVZ compressor not found (setting " + COMPRESSOR_PATH + ")");
		}
		Path pvz = workFolder.resolve(pvzName);
		// Absolute paths are passed because the program runs with workFolder as its working
		// directory.
		List<String> command = Arrays.asList(program.toString(), e57.toAbsolutePath().toString(), String.valueOf(scanIndex), pvz.toAbsolutePath().toString());
		Path log = workFolder.resolve(pvzName + ".log");
		logger.debug("run {}", command);
		// Standard error is merged into standard output and both go to pvzName + ".log". The
		// process never waits on an unread pipe, and its output stays available for error
		// messages.
		Process process = new ProcessBuilder(command).directory(workFolder.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		int code;
		try {
			code = process.waitFor();
		} catch (InterruptedException x) {
			process.destroyForcibly();
			throw x;
		}
		if (code != 0) {
			throw new IOException("The compressor ended with code " + code + tail(log));
		}
		// Exit code 0 is not enough: a missing or empty output file also counts as a failure.
		if (!Files.isRegularFile(pvz) || Files.size(pvz) == 0) {
			throw new IOException("The compressor wrote no " + pvzName + tail(log));
		}
		return pvz;
	}

	/**
	 * Returns ": " followed by the trimmed log, cut to its last TAIL characters. An empty or
	 * unreadable log gives an empty string. For example, a 5,000-character log contributes its
	 * final 2,000.
	 */
	private static String tail(Path log) {
		try {
			String out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8).trim();
			return out.isEmpty() ? "" : ": " + (out.length() > TAIL ? out.substring(out.length() - TAIL) : out);
		} catch (IOException x) {
			return "";
		}
	}

	/**
	 * Searches only direct children and returns the first match, or null when none exists.
	 */
	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}
}
