package co.melnoria.projects.domain;

/**
 * A spatial element hotspot read with its element's bucket element (the scan it is seen from). Its
 * position is not stored: it starts empty and is computed from the coords.
 */
public class ProjectElementSpatialHotspot extends ProjectElementHotspot {

	{ position = new Position(); }
}
