/*
 * Holds a width and a height as nullable Integers and checks that both are set and positive.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;

/**
 * Width and height of an image (pixels) or of a scan grid.
 */
public class Dimension implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer width;
	private Integer height;

	public Integer getWidth() { return width; }
	public void setWidth(Integer width) { this.width = width; }
	public Integer getHeight() { return height; }
	public void setHeight(Integer height) { this.height = height; }

	public boolean isValid() {
		// The null checks come first so that the comparisons never unbox null. A zero or negative
		// side, for example 0×480, is invalid.
		return width != null && height != null && width > 0 && height > 0;
	}
}
