/*
 * Collects face maps in insertion order and chooses, for a base name, the first map that
 * recognises it; callers get a read-only view of the list.
 */
package co.melnoria.plantview.local.components.io.cpano;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The face naming schemes known from the cube_faces table.
 */
public class CPanoFaceMapService {

	private final List<CPanoFaceMap> faceMaps = new ArrayList<>();

	public void addFaceMap(CPanoFaceMap faceMap) {
		faceMaps.add(faceMap);
	}

	public List<CPanoFaceMap> getFaceMaps() {
		return Collections.unmodifiableList(faceMaps);
	}

	/** The first scheme in which the base name is a face file. */
	public Optional<CPanoFaceMap> faceMapOf(String baseName) {
		// When several schemes match the same base name, the one added first wins.
		return faceMaps.stream().filter(m -> m.faceOf(baseName).isPresent()).findFirst();
	}
}
