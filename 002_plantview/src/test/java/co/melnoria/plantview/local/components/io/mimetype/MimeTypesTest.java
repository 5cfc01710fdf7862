/*
 * Checks MimeTypes and its Groups. Each type string and each group key must be unique and map back
 * to its constant through of. Scan and panorama types must fall into their groups, and extension
 * lookup and the is/has predicates must agree for layers, images and documents. Unknown input must
 * fall back to UNKNOWN or OTHERS.
 */
package co.melnoria.plantview.local.components.io.mimetype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MimeTypesTest {

	@Test
	public void mimeTypeStringsAndGroupKeysAreUnique() {
		Set<String> types = new HashSet<>();
		for (MimeTypes t : MimeTypes.values()) {
			// Types without a type string are skipped, so they take no part in the uniqueness or
			// round-trip check.
			if (t.hasType()) {
				assertTrue(t.mimeType(), types.add(t.mimeType()));
				// Round trip: of applied to a constant's string must return that same constant,
				// which fails if two constants share a string.
				assertEquals(t, MimeTypes.of(t.mimeType()));
			}
		}
		Set<String> keys = new HashSet<>();
		for (MimeTypes.Groups g : MimeTypes.Groups.values()) {
			assertTrue(g.key(), keys.add(g.key()));
			assertEquals(g, MimeTypes.Groups.of(g.key()));
		}
	}

	@Test
	public void scansAndPanoramasAreBubbles() {
		// These five are scans with a bubble, never layers, and all group under SCANS.
		for (MimeTypes t : new MimeTypes[] { MimeTypes.TRUVIEW, MimeTypes.SCALYPSO, MimeTypes.RECAP, MimeTypes.PVZ, MimeTypes.VPZ }) {
			assertTrue(MimeTypes.isScan(t.mimeType()));
			assertTrue(MimeTypes.hasBubble(t.mimeType()));
			assertFalse(MimeTypes.isLayer(t.mimeType()));
			assertEquals(MimeTypes.Groups.SCANS.key(), MimeTypes.typeGroupKeyOf(t.mimeType()));
		}
		assertEquals("plantview/truview", MimeTypes.TRUVIEW.mimeType());
		for (MimeTypes t : new MimeTypes[] { MimeTypes.EPANO, MimeTypes.CPANO }) {
			assertTrue(MimeTypes.isPano(t.mimeType()));
			assertFalse(MimeTypes.isScan(t.mimeType()));
			assertEquals(MimeTypes.Groups.PANORAMAS.key(), MimeTypes.typeGroupKeyOf(t.mimeType()));
		}
	}

	@Test
	public void layersImagesAndDocuments() {
		// Extension lookup ignores case: "JPG" gives JPEG.
		assertEquals(MimeTypes.JPEG, MimeTypes.ofExtension("JPG"));
		assertEquals(MimeTypes.PNG, MimeTypes.ofExtension("png"));
		assertEquals(MimeTypes.PDF, MimeTypes.ofExtension("pdf"));
		assertTrue(MimeTypes.isImage("image/jpeg") && MimeTypes.isLayer("image/jpeg") && MimeTypes.hasZoomify("image/jpeg"));
		assertTrue(MimeTypes.isLayer("plantview/map") && MimeTypes.isMap("plantview/map"));
		assertTrue(MimeTypes.isFolder("plantview/folder") && MimeTypes.isPlaceholder("plantview/placeholder"));
		// A PDF counts both as a raw layer and as a non-image.
		assertTrue(MimeTypes.isPdf("application/pdf") && MimeTypes.isRawLayer("application/pdf"));
		assertTrue(MimeTypes.nonImage("application/pdf"));
		assertTrue(MimeTypes.isDocument(MimeTypes.DOCX.mimeType()));
		assertEquals(MimeTypes.Groups.VIDEOS.key(), MimeTypes.typeGroupKeyOf(MimeTypes.ofExtension("mp4").mimeType()));
		assertEquals(MimeTypes.Groups.ARCHIVES.key(), MimeTypes.typeGroupKeyOf(MimeTypes.ofExtension("7z").mimeType()));
		assertEquals(MimeTypes.Groups.MODELS.key(), MimeTypes.typeGroupKeyOf(MimeTypes.ofExtension("dwg").mimeType()));
	}

	@Test
	public void rootAndUnknown() {
		assertFalse(MimeTypes.of("plantview/root-element").nonRoot());
		assertEquals(MimeTypes.UNKNOWN, MimeTypes.of("application/x-whatever"));
		assertEquals(MimeTypes.UNKNOWN, MimeTypes.of((String) null));
		// PVZ is a scan type, yet its extension does not map to it: ofExtension("pvz") gives
		// UNKNOWN.
		assertEquals(MimeTypes.UNKNOWN, MimeTypes.ofExtension("pvz"));
		assertEquals(MimeTypes.Groups.OTHERS.key(), MimeTypes.groupOf("application/x-whatever").getKey());
		// An unknown group key falls back to OTHERS, just as a null or unknown type string falls
		// back to UNKNOWN.
		assertEquals(MimeTypes.Groups.OTHERS, MimeTypes.Groups.of("nope"));
	}
}
