/*
 * Pairs a project element used as a layer with a LayerLocatorService built from that layer and its
 * zoomify options. The locator is created once, in the constructor, and the same instance is
 * returned on every call.
 */
package co.melnoria.plantview.local.components.hotspots.spatial;

import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.plantview.local.components.zoomify.ZoomifyOptions;
import co.melnoria.projects.domain.ProjectElement;

public class SpatialLayer {
	
	private final ProjectElement delegate;
    private final LayerLocatorService locator;
	
	public ProjectElement delegate() {
		return delegate;
	}
	
	public LayerLocatorService locator() {
		return locator;
	}
	
	public SpatialLayer(ProjectElement layer, ZoomifyOptions zoomifyOptions) {
		super();
		this.delegate = layer;
		// The locator is built once here from the layer and options, so later changes to the
		// options object are not seen by the SpatialLayer.
		this.locator = new LayerLocatorService(layer, zoomifyOptions);
	}
	
	public static SpatialLayer with(ProjectElement layer, ZoomifyOptions zoomifyOptions) {
		return new SpatialLayer(layer, zoomifyOptions);
	}

	@Override
	public String toString() {
		return "SpatialLayer [" + (delegate != null ? "delegate=" + delegate + ", " : "")
				+ (locator != null ? "locator=" + locator : "") + "]";
	}
	
	
}
