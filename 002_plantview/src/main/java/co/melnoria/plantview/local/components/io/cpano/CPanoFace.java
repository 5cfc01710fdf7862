/*
 * Immutable pair of face name and file-name suffix with value equality, so a CPanoFaceMap can hold
 * faces in a set.
 */
package co.melnoria.plantview.local.components.io.cpano;

import java.util.Objects;

/**
 * A cube face (front, right, back, left, up, down) and the file name suffix marking it, e.g. "_f".
 */
public class CPanoFace {

	private final String face;
	private final String suffix;

	public CPanoFace(String face, String suffix) {
		this.face = face;
		this.suffix = suffix;
	}

	public String getFace() { return face; }
	public String getSuffix() { return suffix; }

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null. Objects.equals and Objects.hash tolerate null fields, so
		// equals and hashCode stay consistent over face and suffix.
		if (!(o instanceof CPanoFace)) return false;
		CPanoFace other = (CPanoFace) o;
		return Objects.equals(face, other.face) && Objects.equals(suffix, other.suffix);
	}

	@Override
	public int hashCode() {
		return Objects.hash(face, suffix);
	}
}
