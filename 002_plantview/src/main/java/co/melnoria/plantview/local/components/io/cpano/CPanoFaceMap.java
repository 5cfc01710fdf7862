/*
 * Wraps a set of faces in an unmodifiable view and answers lookups in both directions: from a face
 * name to its suffix, and from a face-file base name to the face and the panorama name.
 */
package co.melnoria.plantview.local.components.io.cpano;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

/**
 * One naming scheme of the six face files of a cubic panorama: {@code <name><suffix>.<ext>}.
 */
public class CPanoFaceMap {

	private final Set<CPanoFace> faces;

	public CPanoFaceMap(Set<CPanoFace> faces) {
		this.faces = Collections.unmodifiableSet(faces);
	}

	public Set<CPanoFace> getFaces() {
		return faces;
	}

	public Optional<String> suffixOf(String face) {
		// The face name is matched case-insensitively. If several faces share a name, set
		// iteration order decides which suffix is found.
		return faces.stream().filter(f -> f.getFace().equalsIgnoreCase(face)).map(CPanoFace::getSuffix).findFirst();
	}

	/** The face whose suffix ends the base name (file name without extension), if any. */
	public Optional<CPanoFace> faceOf(String baseName) {
		// The suffix must be non-empty and shorter than the base name. So "_f" alone is not a face
		// file, while "hall_f" matches suffix "_f".
		return faces.stream().filter(f -> f.getSuffix() != null && !f.getSuffix().isEmpty()
				&& baseName.length() > f.getSuffix().length() && baseName.endsWith(f.getSuffix())).findFirst();
	}

	/** The panorama name of a face file base name, if it is one of this map's faces. */
	public Optional<String> panoramaNameOf(String baseName) {
		// Cuts the matched suffix off the end: "hall_f" gives "hall".
		return faceOf(baseName).map(f -> baseName.substring(0, baseName.length() - f.getSuffix().length()));
	}
}
