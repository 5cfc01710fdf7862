/*
 * Holds one String.format pattern chosen by one of two factories. Every face getter fills that
 * pattern with the server path first and a fixed face name second, so the factory alone decides
 * the file layout.
 */
package co.melnoria.plantview.local.components.io.cpano;

/**
 * URLs of the six faces of a cube panorama below a server path: for tiled panoramas
 * {@code <server path>/<face>} (face: front, right, back, left, up, down); for TruView scans the face
 * images {@code <server path>/<face>_<cubic size>.jpg} of the TruView folder.
 */
public class CPanoCubicFaceMap {

	private final String pattern;

	private CPanoCubicFaceMap(String pattern) {
		this.pattern = pattern;
	}

	public static CPanoCubicFaceMap forCubicFromTiles() {
		return new CPanoCubicFaceMap("%s/%s");
	}

	public static CPanoCubicFaceMap forTruview(Number cubicSize) {
		// The size is fixed into the pattern once, truncated by intValue: 1024.0 gives
		// "base/front_1024.jpg" and null gives "base/front_.jpg".
		return new CPanoCubicFaceMap("%s/%s_" + (cubicSize == null ? "" : String.valueOf(cubicSize.intValue())) + ".jpg");
	}

	private String facePath(String serverPath, String face) {
		// The argument order must match the pattern: server path first, face second.
		return String.format(pattern, serverPath, face);
	}

	public String getFrontFacePath(String serverPath) { return facePath(serverPath, "front"); }
	public String getRightFacePath(String serverPath) { return facePath(serverPath, "right"); }
	public String getBackFacePath(String serverPath) { return facePath(serverPath, "back"); }
	public String getLeftFacePath(String serverPath) { return facePath(serverPath, "left"); }
	public String getUpFacePath(String serverPath) { return facePath(serverPath, "up"); }
	public String getDownFacePath(String serverPath) { return facePath(serverPath, "down"); }
}
