/*
 * Extends the base tree element with its bucket element, its axis data, the marker settings and
 * the north offset. Marker degree and north offset each have an "Orig" counterpart, and two
 * methods compare each value with its counterpart to tell whether it still matches. Every added
 * field is a nullable wrapper, so null means unset rather than 0 or false.
 */
package co.melnoria.projects.domain;

import java.util.Objects;

/**
 * A project tree node with its bucket element, its layer axis and its marker and north offset
 * angles. The "orig" angles are the ones the element brings (e.g. EXIF GPS direction).
 */
public class ProjectElement extends BaseProjectElement {

	private static final long serialVersionUID = 1L;

	/**
	 * This may be null until the element is loaded with its bucket element. toString uses only the
	 * hash getters, not this object.
	 */
	protected BucketElement bucketElement;
	/**
	 * The axis is given by a degree plus two AxisPoints; none of them is checked against the
	 * others here.
	 */
	protected Integer axisDegree;
	protected AxisPoint axisPoint1;
	protected AxisPoint axisPoint2;
	/**
	 * This is a nullable Boolean, so callers must tell unset apart from false before unboxing.
	 */
	protected Boolean markerArrow;
	protected Integer markerDegree;
	/**
	 * This is the counterpart read by matchesMArkerDegreeOrig; changing only markerDegree makes
	 * that method return false.
	 */
	protected Integer markerDegreeOrig;
	protected Double northOffsetDegree;
	/**
	 * This is the counterpart read by matchesNorthOffsetDegreeOrig.
	 */
	protected Double northOffsetDegreeOrig;
	protected Boolean merge;

	public BucketElement getBucketElement() { return bucketElement; }
	public void setBucketElement(BucketElement bucketElement) { this.bucketElement = bucketElement; }
	public Integer getAxisDegree() { return axisDegree; }
	public void setAxisDegree(Integer axisDegree) { this.axisDegree = axisDegree; }
	public AxisPoint getAxisPoint1() { return axisPoint1; }
	public void setAxisPoint1(AxisPoint axisPoint1) { this.axisPoint1 = axisPoint1; }
	public AxisPoint getAxisPoint2() { return axisPoint2; }
	public void setAxisPoint2(AxisPoint axisPoint2) { this.axisPoint2 = axisPoint2; }
	public Boolean getMarkerArrow() { return markerArrow; }
	public void setMarkerArrow(Boolean markerArrow) { this.markerArrow = markerArrow; }
	public Integer getMarkerDegree() { return markerDegree; }
	public void setMarkerDegree(Integer markerDegree) { this.markerDegree = markerDegree; }
	public Integer getMarkerDegreeOrig() { return markerDegreeOrig; }
	public void setMarkerDegreeOrig(Integer markerDegreeOrig) { this.markerDegreeOrig = markerDegreeOrig; }
	public Double getNorthOffsetDegree() { return northOffsetDegree; }
	public void setNorthOffsetDegree(Double northOffsetDegree) { this.northOffsetDegree = northOffsetDegree; }
	public Double getNorthOffsetDegreeOrig() { return northOffsetDegreeOrig; }
	public void setNorthOffsetDegreeOrig(Double northOffsetDegreeOrig) { this.northOffsetDegreeOrig = northOffsetDegreeOrig; }
	public Boolean getMerge() { return merge; }
	public void setMerge(Boolean merge) { this.merge = merge; }

	/**
	 * True while the marker degree was not changed by hand (it equals the element's own value).
	 */
	public boolean matchesMArkerDegreeOrig() {
		// Objects.equals compares the Integer values, so 45 and 45 match, null and 45 do not, and
		// two nulls match.
		return Objects.equals(getMarkerDegree(), getMarkerDegreeOrig());
	}

	/**
	 * True while the north offset was not changed by hand (it equals the element's own value).
	 */
	public boolean matchesNorthOffsetDegreeOrig() {
		// Double.equals is used, so two nulls or two NaNs match, while 0.0 and -0.0 do not.
		return Objects.equals(getNorthOffsetDegree(), getNorthOffsetDegreeOrig());
	}

	@Override
	public String toString() {
		// Every value comes from getters of BaseProjectElement; none of this class's own fields
		// are printed.
		return "ProjectElement [id=" + getId() + ", name=" + getName() + ", parentUuid=" + getParentUuid()
				+ ", bucketHash=" + getBucketHash() + ", bucketElementHash=" + getBucketElementHash() + "]";
	}
}
