/*
 * Converts between plan positions in meters and pixel positions on a Zoomify image projected
 * through a CRS, and derives hotspot yaw and pitch from those conversions. The constructor works
 * out a zoom level from the image and tile size. It then projects the layer's two axis points,
 * each a meter position paired with a lat/lng, to pixels at that zoom. initialize() chooses axis
 * reversal and signs from the layer rotation and takes one pixels-per-meter scale from the
 * distance between the two points. Every conversion measures offsets from the midpoint of the axis
 * points, and all of them return empty while the service is invalid.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.leaflet.LatLng;
import co.melnoria.plantview.local.components.leaflet.Point;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.plantview.local.components.leaflet.crs.CoordinateReferenceSystem;
import co.melnoria.plantview.local.components.leaflet.crs.EPSG3857;
import co.melnoria.plantview.local.components.zoomify.ZoomifyOptions;
import co.melnoria.projects.domain.AxisPoint;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.Location;
import co.melnoria.projects.domain.ProjectElement;

import java.util.Optional;

public class LayerLocatorService {

	/**
	 * Angle triple for a view direction; with(yaw, pitch) fills roll with 0.
	 */
	public static class SpaceAxes {
		protected double yaw;
		protected double pitch;
		protected double roll;
		public double getYaw() {
			return yaw;
		}
		public double getPitch() {
			return pitch;
		}
		public double getRoll() {
			return roll;
		}

		public SpaceAxes(double yaw, double pitch,
				double roll) {
			this.yaw = yaw;
			this.pitch = pitch;
			this.roll = roll;
		}

		public static SpaceAxes with(double yaw, double pitch) {
			return with(yaw, pitch, 0);
		}
		
		public static SpaceAxes with(double yaw, double pitch, double roll) {
			return new SpaceAxes(yaw, pitch, roll);
		}
		
		@Override
		public String toString() {
			return toString(6);
		}
		
		public String toString(int precision) {
			// The precision is spliced into the pattern, so toString(2) formats with "%1$.2f" and
			// "%2$.2f"; roll is never printed.
			return String.format("Sphere(yaw=%1$."+precision+"f, pitch=%2$."+precision+"f)",  yaw, pitch);
		}
		
	}
	
	/**
	 * Pairs a plan position in meters with its pixel position at the layer zoom; either side may
	 * be null.
	 */
	public static class LocatorPoint {
		Point meters;
		Point pixels;

		public void reversePixels() {
			pixels = pixels.reverse();
		}

		/**
		 * Averages each side component by component; a side is null in the result when it is null
		 * in either input, e.g. pixels (100,200) and (140,260) give (120,230).
		 */
		public LocatorPoint middle(LocatorPoint point) {
			Point midMeters = null, midPixels = null;
			if (this.meters != null && point.meters!=null)  
				midMeters = new Point((meters.getX()+point.meters.getX())/2,  (meters.getY()+point.meters.getY())/2);
			if (this.pixels != null && point.pixels != null)  
				midPixels = new Point((pixels.getX()+point.pixels.getX())/2,  (pixels.getY()+point.pixels.getY())/2);
			return new LocatorPoint(midMeters, midPixels);
		}
		
		public LocatorPoint(Point meters, Point pixels) {
			super();
			this.meters = meters;
			this.pixels = pixels;
		}

	}
	
	protected final ProjectElement layer;
	private final ZoomifyOptions zoomify ;
    private LocatorPoint p1;
	private LocatorPoint p2;
	private final CoordinateReferenceSystem crs;
	/**
	 * Layer axis rotation, 0 when unset; only 90, 180 and 270 are handled specially, and every
	 * other value takes the default branches.
	 */
	private int degree;
	private int zoom;
	/**
	 * Set for rotations 90 and 270; the stored axis pixels are reversed once in initialize, so
	 * public inputs and outputs are reversed to match that frame.
	 */
	private boolean reverse;
	
	/**
	 * Signs between pixel and meter axes, depending on the layer rotation.
	 */
	private int x_sign = 1, y_sign = 1;

	/**
	 * pixels_x_meter = deltaPixels / deltaMeters, one scale for both axes; the two axis points
	 * need distinct meter positions for it to be finite.
	 */
	private double deltaMeters, deltaPixels, pixels_x_meter;

	public boolean isValid() {
		// p1 and p2 are null when an axis point is incomplete or no Zoomify options were given.
		return p1 != null && p2 != null && zoomify!=null;
	}
	
	public boolean notValid() {
		return !isValid();
	}

	/**
	 * Uses EPSG3857 as the projection.
	 */
	public LayerLocatorService(ProjectElement level, ZoomifyOptions zoomify) {
		this(new EPSG3857(), level, zoomify);
	}

	public LayerLocatorService(CoordinateReferenceSystem crs, ProjectElement layer, ZoomifyOptions zoomify) {
		this.crs = crs;
		this.layer = layer;
		this.zoomify = zoomify;
		// Zoom must be computed before the axis points, because their pixels are projected at that
		// zoom; without Zoomify options p1 and p2 stay null and the service is invalid.
		if (zoomify !=null) {
			this.degree = Optional.ofNullable(layer.getAxisDegree()).orElse(0);
			this.zoom = computeZoom();
			this.p1 = locatorPointFrom(layer.getAxisPoint1());
			this.p2 = locatorPointFrom(layer.getAxisPoint2());
		}
		initialize();
	}
	
	
	public Optional<Point> metersFrom(Location location) {
		return metersFrom(new LatLng(location.getLat().doubleValue(), location.getLng().doubleValue()));
	}
	
	public Optional<Point> metersFrom(LatLng latLng) {
			// Projects at the layer zoom and rounds, exactly as the axis points were, so an axis
			// point's own lat/lng hits its stored pixels.
			return metersFrom(crs.latLngToPoint(latLng, zoom).round());
	}

	public Optional<Point> metersFrom(Point pixels) {
		Point meters = null;
		if (isValid()) {
			// Brings the input into the reversed frame of the stored axis pixels; values are
			// truncated before being compared with them.
			if (reverse)
				pixels = pixels.reverse().trunc();
			pixels = pixels.trunc();
			// An exact hit on an axis point returns its stored meters without any scaling.
			if (p1.pixels.equals(pixels)) {
				meters = p1.meters.clone();
			} else if (p2.pixels.equals(pixels)) {
				meters = p2.meters.clone();
			} else {
				// Example: midpoint pixels (100,200) and meters (10,20), scale 4, x_sign 1, y_sign
				// -1, input (120,180); the x offset is 20 px = 5 m and the input is larger, giving
				// 10+5=15; the y offset is 20 px = 5 m and the input is smaller, giving
				// 20-(-1*5)=25; the result is (15,25).
				LocatorPoint midPoint = p1.middle(p2);
				double xpixels = Math.abs(midPoint.pixels.getX() - pixels.getX());
				double xmeters = xpixels / pixels_x_meter;
				double ypixels = Math.abs(midPoint.pixels.getY() - pixels.getY());
				double ymeters = ypixels / pixels_x_meter;
				boolean xcaseup = caseup(midPoint.pixels.getX(), pixels.getX());
				boolean ycaseup = caseup(midPoint.pixels.getY(), pixels.getY());
				xmeters = xcaseup ? midPoint.meters.getX() + (x_sign * xmeters) : midPoint.meters.getX() - (x_sign * xmeters);
				ymeters = ycaseup ? midPoint.meters.getY() + (y_sign * ymeters) : midPoint.meters.getY() - (y_sign * ymeters);
				meters = new Point(xmeters, ymeters);
			}
		}
		if (meters != null) {
			// Rounded with round(6); the result is empty when the service is invalid.
			meters = meters.round(6);
		}
		return Optional.ofNullable(meters);
	}

	/**
	 * Converts plan view coordinates (meters) to pixels compatible with leaflet images.
	 */
	public Optional<Point> pixelsFrom(Point meters) {
		Point pixels = null;
		Optional<Point> optPixels = pixelsFromRaw(meters);
		if(optPixels.isPresent()) {
			pixels = optPixels.get();
			// Undoes the reversal of the internal frame for rotations 90 and 270.
			if (reverse)
				pixels = pixels.reverse();
		}
		
		return Optional.ofNullable(pixels);
	}

	/**
	 * Inverse of metersFrom(Point): meter offsets from the midpoint are multiplied by the scale
	 * and signed per axis. The result stays in the internal, possibly reversed, frame and is not
	 * rounded; yaw relies on that frame.
	 */
	protected Optional<Point> pixelsFromRaw(Point meters) {
		Point pixels = null;
		if (isValid()) {
			if (p1.meters.equals(meters)) {
				pixels = p1.pixels.clone();
			} else if (p2.meters.equals(meters)) {
				pixels = p2.pixels.clone();
			} else {
				LocatorPoint midPoint = p1.middle(p2);
				double xmeters = Math.abs(midPoint.meters.getX() - meters.getX());
				double xpixels = xmeters * pixels_x_meter;
				double ymeters = Math.abs(midPoint.meters.getY() - meters.getY());
				double ypixels = ymeters * pixels_x_meter;
				boolean xcaseup = caseup(midPoint.meters.getX(), meters.getX());
				boolean ycaseup = caseup(midPoint.meters.getY(), meters.getY());
				xpixels = xcaseup ? midPoint.pixels.getX() + (x_sign * xpixels) : midPoint.pixels.getX() - (x_sign * xpixels);
				ypixels = ycaseup ? midPoint.pixels.getY() + (y_sign * ypixels) : midPoint.pixels.getY() - (y_sign * ypixels);
				pixels = new Point(xpixels, ypixels);
			}
		}
		 return Optional.ofNullable(pixels);
	}	
	
	public Optional<LatLng> latLngFrom(Coords coords) {
		return latLngFrom(new Point(coords.getX().doubleValue(), coords.getY().doubleValue()));
	}	
	
	public Optional<LatLng> latLngFrom(Point meters) {
		// Empty when invalid; otherwise the pixels are unprojected at the layer zoom.
		return pixelsFrom(meters).map(px -> crs.pointToLatLng(px, zoom));
	}	
	
	
	/**
	 * Returns null unless x, y, lat and lng are all set, which leaves the service invalid; it
	 * projects at the current zoom, so zoom must already be set.
	 */
	public LocatorPoint locatorPointFrom(AxisPoint p) {
		LocatorPoint locatorPoint = null;
		if (p != null && p.getX() != null && p.getY() != null && p.getLat() != null && p.getLng() != null) {
			Point meters = new Point(p.getX(), p.getY());
			Point pixels = crs.latLngToPoint(new LatLng(p.getLat().doubleValue(), p.getLng().doubleValue()), zoom).round();
			locatorPoint = new LocatorPoint(meters, pixels);
		}
		return locatorPoint;
	}	
	
	/**
	 * Sets the hotspot yaw and pitch from the scan position, the hotspot coordinates and the scan north offset.
	 */
	public void setYawAndPitch(ProjectElement scan, BaseProjectElementHotspot elementHotspot, boolean scanLink) {
		// The hotspot position is left unchanged when no angles can be computed.
		Optional<SpaceAxes> spaceAxesOpt = this.computeYawAndPitch(
				Point3.width(scan.getBucketElement().getTruview().getCoords()), 
				Point3.width(elementHotspot.getCoords()),
				resolveNorthOffsetDegree(scan, scanLink)
			);
		if (spaceAxesOpt.isPresent()) {
			SpaceAxes axes = spaceAxesOpt.get();
			elementHotspot.getPosition().setYaw(axes.getYaw());
			elementHotspot.getPosition().setPitch(axes.getPitch());
		}
	}

	/**
	 * Computes yaw and pitch according to this layer axis, the given scan point and hotspot coordinates.
	 */
	public Optional<SpaceAxes>  computeYawAndPitch(ProjectElement scan, BaseProjectElementHotspot elementHotspot) {
		return computeYawAndPitch(scan, elementHotspot, false);
	}
	

	public Optional<SpaceAxes>  computeYawAndPitch(ProjectElement scan, BaseProjectElementHotspot elementHotspot, boolean scanLink) {
		return computeYawAndPitch(
				Point3.width(scan.getBucketElement().getTruview().getCoords()), 
				Point3.width(elementHotspot.getCoords()),
				resolveNorthOffsetDegree(scan, scanLink)
			);
	}
	
	/**
	 * Pitch is always present, so the result is empty exactly when yaw is, which happens when the
	 * service is invalid; roll is 0.
	 */
	public Optional<SpaceAxes> computeYawAndPitch(Point3 p1m, Point3 p2m, Double northOffsetDegree) {
		SpaceAxes spacePosition = null;
		Optional<Double> yaw = yaw(p1m, p2m, northOffsetDegree);
		Optional<Double> pitch = pitch(p1m, p2m);
		if (yaw.isPresent() && pitch.isPresent()) {
			spacePosition = SpaceAxes.with(yaw.get(), pitch.get());
		}
		return Optional.ofNullable(spacePosition);
	}

	public Optional<Double> yaw(Point3 p1m, Point3 p2m, Double northOffsetDegree) {
		Double yaw = null;
		// Only the plan x/y are projected, into the internal pixel frame.
		Optional<Point> p1pxOpt = pixelsFromRaw(p1m.toPoint());
		Optional<Point> p2pxOpt = pixelsFromRaw(p2m.toPoint());
		if (p1pxOpt.isPresent() && p2pxOpt.isPresent()) {
			Point p1px = p1pxOpt.get();
			Point p2px = p2pxOpt.get();
				// The slope is taken before the 90 and 270 branches reverse the points, while
				// their coordinate comparisons use the reversed points. NaN and zero slopes are
				// decided by comparing coordinates. Example in the default branch: slope 30 gives
				// 120, slope -30 gives 60, and slope 0 with p2 to the right gives 90.
				double slopeDegrees = p1px.slopeDegrees(p2px);
			switch (degree) {
				case 90:
					p1px = p1px.reverse();
					p2px = p2px.reverse();
					if (Double.isNaN(slopeDegrees)) {
						if (p2px.getX() > p1px.getX()) {
							yaw = 0d;
						} else {
							yaw= -180d;
						}
					} else if(slopeDegrees==0) {
						if (p2px.getY() > p1px.getY()) {
							yaw = 90d;
						} else {
							yaw = -90d;
						}
					} else if(slopeDegrees > 0) {
						if (slopeDegrees>90) {
							yaw = -1 * (slopeDegrees - 90);
						} else {
							yaw = 90 - slopeDegrees;
						}
					} else if(slopeDegrees < 0) {
						if(Math.abs(slopeDegrees)>90) {
							yaw = -1 * (270 - Math.abs(slopeDegrees));
						} else {
							yaw = 90 + Math.abs(slopeDegrees);
						}
					}
					break;
				case 180:
					if (Double.isNaN(slopeDegrees)) {
						if (p2px.getY() > p1px.getY()) {
							yaw = 0d;
						} else {
							yaw= -180d;
						}
					} else if(slopeDegrees==0) {
						if (p2px.getX() > p1px.getX()) {
							yaw = -90d;
						} else {
							yaw = 90d;
						}
					} else if(slopeDegrees > 0) {
						if (slopeDegrees>90) {
							yaw = (slopeDegrees - 90);
						} else {
							yaw = -1 * (90 - slopeDegrees);
						}
					} else if(slopeDegrees < 0) {
						if(Math.abs(slopeDegrees)>90) {
							yaw = 270 - Math.abs(slopeDegrees);
						} else {
							yaw = -1 * (90 + Math.abs(slopeDegrees));
						}
					}
					break;
				case 270:
					p1px = p1px.reverse();
					p2px = p2px.reverse();
					if (Double.isNaN(slopeDegrees)) {
						if (p2px.getX() > p1px.getX()) {
							yaw = 0d;
						} else {
							yaw= -180d;
						}
					} else if(slopeDegrees==0) {
						if (p2px.getY() > p1px.getY()) {
							yaw = -90d;
						} else {
							yaw = 90d;
						}
					} else if(slopeDegrees > 0) {
						if (slopeDegrees>90) {
							yaw = (270 - slopeDegrees);
						} else {
							yaw = -1 * (90 + slopeDegrees);
						}
					} else if(slopeDegrees < 0) {
						if(Math.abs(slopeDegrees)>90) {
							yaw = Math.abs(slopeDegrees) - 90;
						} else {
							yaw = -1 * (90 - Math.abs(slopeDegrees));
						}
					}
					break;
				default:
					if (Double.isNaN(slopeDegrees)) {
						if (p2px.getY() > p1px.getY()) {
							yaw = 0d;
						} else {
							yaw= -180d;
						}
					} else if(slopeDegrees==0) {
						if (p2px.getX() > p1px.getX()) {
							yaw = 90d;
						} else {
							yaw = -90d;
						}
					} else if(slopeDegrees > 0) {
						if (slopeDegrees>90) {
							yaw = -1 * (270 - slopeDegrees);
						} else {
							yaw = 90 + slopeDegrees;
						}
					} else if(slopeDegrees < 0) {
						if(Math.abs(slopeDegrees)>90) {
							yaw = -1 * (Math.abs(slopeDegrees) - 90);
						} else {
							yaw = 90 - Math.abs(slopeDegrees);
						}
					}
					break;
			}
			
			// Adjust the yaw by the camera north offset
			if (northOffsetDegree != null) {
				double delta = northOffsetDegree;
				// A negative offset becomes 360 minus its magnitude, then the sum is wrapped once
				// into [-180,180). Example: yaw 170 and offset -30 give delta 330 and sum 500, so
				// 500-360=140. A null offset leaves yaw as is.
				if (northOffsetDegree <0) {
					double northOffsetDegreeAbs = Math.abs(northOffsetDegree);
					delta = 360 - northOffsetDegreeAbs;
				}
				yaw += delta; 
				if (yaw >=180) {
					yaw = yaw -360;
				} else if (yaw <-180) {
					yaw = yaw +360;
				}
			}
		}
		return Optional.ofNullable(yaw);
	}

	public Optional<Double> pitch(Point3 p1m, Point3 p2m) {
		// Works in a vertical plane: x is the horizontal distance between the plan positions and y
		// is height, so the slope runs from (0, z1) to (distance, z2); this does not depend on
		// validity.
		double distance = p1m.toPoint().distanceTo(p2m.toPoint());
		Point p1z = Point.width(0, p1m.getZ());
		Point p2z = Point.width(distance, p2m.getZ());
		
		double pitch = p1z.slopeDegrees(p2z);
		return Optional.of(pitch);
	}
	
	private Double resolveNorthOffsetDegree(ProjectElement scan, boolean scanLink) {
		Double northOffset;
		// Panoramas and symlinked truviews (unless scanLink) use the scan's own north offset;
		// otherwise the truview north direction is used, and either may be null.
		if (MimeTypes.isPano(scan.getBucketElement()) 
				|| (scan.getBucketElement().getTruview().hasSymlink() && !scanLink)) {
			northOffset = scan.getNorthOffsetDegree();
		} else {
			northOffset = scan.getBucketElement().getTruview().getNorthDirection();
		}
		return northOffset;
	}

	/**
	 * Counts halvings until the image fits one tile. Example: 1000x600 with tile 256 becomes
	 * 500x300 and then 250x150, so maxZoom is 3 and the result is 2.
	 */
	private int computeZoom() {
		// Compute max zoom
		int maxZoom = 1;
		Point imageSize = new Point(zoomify.getWidth(), zoomify.getHeight());
		int tileSize = zoomify.getTileSize();
		while (imageSize.getX() > tileSize || imageSize.getY() > tileSize) {
			imageSize = imageSize.divideBy(2).floor();
			maxZoom++;
		}
		return maxZoom - 1;
	}

	private void initialize() {
		if (notValid())
			return;
		// The default branch (including 0) flips y; 90 only reverses; 180 flips x; 270 reverses
		// and flips both.
		switch (degree) {
			case 90:
				reverse = true;
				break;
			case 180:
				x_sign =-1;
				break;
			case 270:
				reverse = true;
				y_sign = -1;
				x_sign = -1;
				break;
			default:
				y_sign = -1;
				break;
		}
		// The pixels are reversed before the scale is taken, so deltaPixels and later inputs share
		// one frame.
		if (reverse) {
			p1.reversePixels();
			p2.reversePixels();
		}
		deltaMeters = p1.meters.distanceTo(p2.meters);
		deltaPixels = p1.pixels.distanceTo(p2.pixels);
		pixels_x_meter = deltaPixels / deltaMeters;
		
	}


	/**
	 * Equal values count as not up; the offset is then zero, so the branch makes no difference.
	 */
	private boolean caseup(double from, double to) {
		return to > from;
	}
	


}
