package co.melnoria.projects.domain;

/**
 * A spatial element hotspot read with its element's bucket element (the scan it is seen from).
 */
public class ProjectElementSpatialHotspot extends ProjectElementHotspot {
}
