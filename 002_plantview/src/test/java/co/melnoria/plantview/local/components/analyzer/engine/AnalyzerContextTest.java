/*
 * Builds a project folder in a temporary directory with images, a cube panorama, scan folders and
 * unrelated files, then runs AnalyzerContext twice. The first run starts from empty metadata. It
 * checks which paths become bucket elements, with their mime types, sizes and names, which paths
 * are reported unknown, and how a scan is bound to its panorama image. The second run starts from
 * a snapshot of the first, taken after files are removed, rewritten and added. It checks that the
 * elements are sorted into added, updated, missing and unchanged.
 */
package co.melnoria.plantview.local.components.analyzer.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.melnoria.plantview.local.components.analyzer.service.MetadataSnapshot;
import co.melnoria.plantview.local.components.io.cpano.CPanoFace;
import co.melnoria.plantview.local.components.io.cpano.CPanoFaceMap;
import co.melnoria.plantview.local.components.io.cpano.CPanoFaceMapService;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectOwned;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalyzerContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lists six faces with their file suffixes. The face map built from them lets six files
	 * sharing a prefix be read as one cube panorama.
	 */
	private static final String[][] FACES = { { "front", "_f" }, { "right", "_r" }, { "back", "_b" }, { "left", "_l" }, { "up", "_u" }, { "down", "_d" } };

	private ProjectOwned project() {
		ProjectOwned project = new ProjectOwned();
		project.setId("p1");
		project.setFolderPath("site");
		return project;
	}

	private CPanoFaceMapService faces() {
		CPanoFaceMapService service = new CPanoFaceMapService();
		service.addFaceMap(new CPanoFaceMap(Arrays.stream(FACES).map(f -> new CPanoFace(f[0], f[1])).collect(Collectors.toSet())));
		return service;
	}

	private static void image(Path file, int w, int h) throws Exception {
		Files.createDirectories(file.getParent());
		// The image format follows the extension: png for names ending in png, and jpg for
		// everything else.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png".equals(file.toString().substring(file.toString().length() - 3)) ? "png" : "jpg", file.toFile());
	}

	private Map<String, BucketElement> byShortPath(List<BucketElement> elements) {
		// toMap throws on a duplicate short path, so every comparison made through it also checks
		// that no path is listed twice.
		return elements.stream().collect(Collectors.toMap(e -> e.getId().toShortPath(), Function.identity()));
	}

	@Test
	public void firstAndSecondAnalysis() throws Exception {
		Path root = tmp.getRoot().toPath();
		Path site = root.resolve("site");
		image(site.resolve("Images/pump.jpg"), 40, 20);
		image(site.resolve("Images/valve.png"), 10, 10);
		// All six faces of room are written. Only the front-face file becomes an element, carrying
		// the cube name room and the face suffixes.
		for (String[] face : FACES) {
			image(site.resolve("Panos/room" + face[1] + ".jpg"), 8, 8);
		}
		// A folder holding TruView.xml becomes one element, and the xml file inside is not listed
		// on its own.
		Files.createDirectories(site.resolve("Scans/station1"));
		Files.write(site.resolve("Scans/station1/TruView.xml"), "<x/>".getBytes());
		// Ten zero bytes still get the VPZ mime type, so the first run does not need readable scan
		// contents. Scans.pano/s2.jpg is the image that gets bound to this scan.
		Files.write(site.resolve("Scans/s2.vpz"), new byte[10]);
		image(site.resolve("Scans.pano/s2.jpg"), 40, 20);
		// An empty subfolder, a file of unknown type and a loose file at the top end up in
		// getUnknowns. The .plantview folder appears in neither list.
		Files.createDirectories(site.resolve("Images/deeper"));
		Files.write(site.resolve("Images/notes.xyz"), new byte[3]);
		Files.write(site.resolve("loose.txt"), new byte[3]);
		Files.createDirectories(site.resolve(".plantview/Images"));

		AnalyzerContext first = new AnalyzerContext(project(), root, "acc", MetadataSnapshot.empty(), faces());
		first.importProjectPath();
		Map<String, BucketElement> added = byShortPath(first.getBucketElementsToAdd());
		assertEquals(new HashSet<>(Arrays.asList("Images/pump.jpg", "Images/valve.png", "Panos/room_f.jpg", "Scans/station1", "Scans/s2.vpz",
				"Scans.pano/s2.jpg")), added.keySet());
		// Images, the cube face, the TruView folder, the scan and its panorama each get a
		// different mime type.
		assertEquals(MimeTypes.JPEG.mimeType(), added.get("Images/pump.jpg").getMimeType());
		assertEquals(MimeTypes.CPANO.mimeType(), added.get("Panos/room_f.jpg").getMimeType());
		assertEquals("room", added.get("Panos/room_f.jpg").getName());
		assertEquals("_f", added.get("Panos/room_f.jpg").getCubic().getFront());
		assertEquals(MimeTypes.TRUVIEW.mimeType(), added.get("Scans/station1").getMimeType());
		assertEquals(MimeTypes.VPZ.mimeType(), added.get("Scans/s2.vpz").getMimeType());
		assertEquals(MimeTypes.EPANO.mimeType(), added.get("Scans.pano/s2.jpg").getMimeType());
		assertEquals(Long.valueOf(Files.size(site.resolve("Images/pump.jpg"))), added.get("Images/pump.jpg").getSize());
		assertEquals(new HashSet<>(Arrays.asList(site.resolve("Images/deeper"), site.resolve("Images/notes.xyz"), site.resolve("loose.txt"))),
				new HashSet<>(first.getUnknowns()));
		// Exactly one binding is made, scan s2.vpz to its panorama image, whose symlink hash is
		// s2.jpg.
		assertEquals(1, ElementSymlinkBinder.bind(added.values()).size());
		assertEquals("s2.jpg", added.get("Scans/s2.vpz").getTruview().getSymlink().getHash());

		// stored metadata = first analysis; then valve removed, pump rewritten, a pdf added
		MetadataSnapshot snapshot = new MetadataSnapshot(new ArrayList<>(first.getBuckets().values()), first.getBucketElementsToAdd());
		Files.delete(site.resolve("Images/valve.png"));
		// Rewriting pump.jpg at 80 by 20 changes the file, so the second run lists it for update.
		image(site.resolve("Images/pump.jpg"), 80, 20);
		Files.write(site.resolve("Images/plan.pdf"), new byte[5]);
		AnalyzerContext second = new AnalyzerContext(project(), root, "acc", snapshot, faces());
		second.importProjectPath();
		// Of the six elements from the first run, valve is missing and pump is updated, which
		// leaves 4 unchanged; only plan.pdf is new.
		assertEquals(Collections.singleton("Images/plan.pdf"), byShortPath(second.getBucketElementsToAdd()).keySet());
		assertEquals(Collections.singleton("Images/pump.jpg"), byShortPath(second.getBucketElementsToUpdateExcluded()).keySet());
		assertEquals(Collections.singleton("Images/valve.png"), byShortPath(second.getBucketElementsMissing()).keySet());
		assertEquals(4, second.getBucketElementsUnchanged().size());
		assertTrue(second.getBuckets().containsKey("Images"));
	}
}
