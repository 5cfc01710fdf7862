/*
 * Checks LayerLocatorService.yaw on a plan turned by 0, 90, 180 or 270 degrees. The plan's two
 * axis points are given in pixels, turned into lat/lng with EPSG3857 at zoom 2, and paired with
 * metric x values 0 and 10. A scan on the x axis and a hotspot at x = 5 are passed in. The tests
 * compare yaws for two nearly equal hotspot positions, and then with and without a north offset.
 */
package co.melnoria.plantview.local.components.service;

import static org.junit.Assert.assertEquals;

import co.melnoria.plantview.local.components.leaflet.LatLng;
import co.melnoria.plantview.local.components.leaflet.Point;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.plantview.local.components.leaflet.crs.EPSG3857;
import co.melnoria.plantview.local.components.zoomify.ZoomifyOptions;
import co.melnoria.projects.domain.AxisPoint;
import co.melnoria.projects.domain.ProjectElement;

import org.junit.Test;

/** The yaw at which a scan sees a spatial hotspot on a plan with a coordinate system. */
public class LayerLocatorServiceTest {

	/** A 1000x500 plan turned by the given degrees, 10 m between its axis points 500 px apart. */
	private static LayerLocatorService plan(int degree) {
		ProjectElement layer = new ProjectElement();
		layer.setAxisDegree(degree);
		// 500 px between the axis points for 10 m gives 50 px per metre along the plan's x
		// direction.
		layer.setAxisPoint1(axisPoint(0, new Point(100, 400)));
		layer.setAxisPoint2(axisPoint(10, new Point(600, 400)));
		return new LayerLocatorService(layer, new ZoomifyOptions(1000, 500, 256, null));
	}

	private static AxisPoint axisPoint(double x, Point pixels) {
		LatLng latLng = new EPSG3857().pointToLatLng(pixels, 2);
		AxisPoint p = new AxisPoint();
		p.setX(x);
		p.setY(0d);
		p.setLat(latLng.getLat());
		p.setLng(latLng.getLng());
		return p;
	}

	private static double yaw(LayerLocatorService plan, double scanX, double hotspotY, Double northOffset) {
		// `get()` assumes the service returns a yaw for these points.
		return plan.yaw(new Point3(scanX, 0, 0), new Point3(5, hotspotY, 0), northOffset).get();
	}

	@Test
	public void hotspotLevelWithTheScanIsSeenLikeOneACentimetreAside() {
		for (int degree : new int[] { 0, 90, 180, 270 }) {
			LayerLocatorService plan = plan(degree);
			for (double scanX : new double[] { 1, 9 }) {
				// A hotspot exactly level with the scan (y = 0) must give the same yaw as one 1 cm
				// aside, to within 1°. From a scan at x = 1 or 9, the hotspot is 4 m away, so the
				// offset turns the sight line by only atan(0.01 / 4) ≈ 0.14°.
				assertEquals(degree + "° from x=" + scanX, yaw(plan, scanX, 0.01, null), yaw(plan, scanX, 0, null), 1);
			}
		}
	}

	@Test
	public void negativeNorthOffsetKeepsTheYawWithinHalfATurn() {
		LayerLocatorService plan = plan(0);
		// A north offset of −120 must lower the yaw by exactly 120° for this scan and hotspot.
		assertEquals(yaw(plan, 1, 0.01, null) - 120, yaw(plan, 1, 0.01, -120d), 1e-9);
	}
}
