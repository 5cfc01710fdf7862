/*
 * Holds the cube-map data of a panorama: the front face suffix, the face size and the tile size.
 * It can say whether both sizes are present.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;

/**
 * Cube map data of a panorama: the file suffix of the front face, the face size and the tile size
 * of its multi-resolution tiles.
 */
public class Cubic implements Serializable {

	private static final long serialVersionUID = 1L;

	private String front;
	private Integer size;
	private Integer tileSize;

	public String getFront() { return front; }
	public void setFront(String front) { this.front = front; }
	public Integer getSize() { return size; }
	public void setSize(Integer size) { this.size = size; }
	public Integer getTileSize() { return tileSize; }
	public void setTileSize(Integer tileSize) { this.tileSize = tileSize; }

	/**
	 * Both sizes must be non-null. The front suffix is not checked, and zero or negative sizes
	 * still count as multi-resolution info.
	 */
	public boolean hasMultiResInfo() {
		return size != null && tileSize != null;
	}
}
