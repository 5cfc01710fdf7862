/*
 * Holds the criteria a client sends to filter project elements: tags, exclusions, buckets, a name,
 * a date range, an altitude range and one FilterType choice. Besides plain accessors, it offers
 * flattened, null-safe views of the nested ranges. It also turns the FilterType into nullable
 * Boolean flags, so a consumer reads an unset criterion as null instead of inspecting nested
 * objects or the enum.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.projects.domain.MimeGroupBucket;
import co.melnoria.projects.repository.ProjectsRepository;

import java.time.LocalDate;
import java.util.List;

public class ElementFilterForm {
	private List<String> tags;
	private boolean tagsAndOp;

	private ProjectsRepository.ExclusionTarget exclusionTarget;
	private String exclusionView;
	private List<String> exclusions;
	private boolean exclusionsAndOp;

	private List<MimeGroupBucket> buckets;
	private String name;

	/**
	 * Either range object may be null. The flattened getters further down return null in that case
	 * instead of throwing.
	 */
	private DateRangeFilter dates;
	private DecimalRangeFilter altitudes;
	
	public static class DateRangeFilter {
		private LocalDate from;
		private LocalDate to;
		public LocalDate getFrom() {
			return from;
		}
		public void setFrom(LocalDate from) {
			this.from = from;
		}
		public LocalDate getTo() {
			return to;
		}
		public void setTo(LocalDate to) {
			this.to = to;
		}
	}

	/**
	 * Uses boxed Double, so a bound that was not sent stays null instead of defaulting to 0.0.
	 */
	public static class DecimalRangeFilter {
		private Double from;
		private Double to;
		public Double getFrom() {
			return from;
		}
		public void setFrom(Double from) {
			this.from = from;
		}
		public Double getTo() {
			return to;
		}
		public void setTo(Double to) {
			this.to = to;
		}
	}
	
	/**
	 * A form holds at most one of these values in filterType, so USED, NOT_USED and the two
	 * WITH_NO_ choices exclude each other.
	 */
	enum FilterType {
		USED, NOT_USED, WITH_NO_DATE, WITH_NO_ALTITUDE;
		public boolean isUsed() {
			return this.equals(USED);
		}
		public boolean notUsed() {
			return this.equals(NOT_USED);
		}
		public boolean isWithNoDate() {
			return this.equals(WITH_NO_DATE);
		}
		public boolean isWithNoAltitude() {
			return this.equals(WITH_NO_ALTITUDE);
		}
	}

	private FilterType filterType;
	private boolean storageShowAll;
	
	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public boolean isTagsAndOp() {
		return tagsAndOp;
	}

	public void setTagsAndOp(boolean tagsAndOp) {
		this.tagsAndOp = tagsAndOp;
	}


	public ProjectsRepository.ExclusionTarget getExclusionTarget() {
		return exclusionTarget;
	}
	
	public void setExclusionTarget(ProjectsRepository.ExclusionTarget exclusionTarget) {
		this.exclusionTarget = exclusionTarget;
	}

	public String getExclusionView() {
		return exclusionView;
	}

	public void setExclusionView(String exclusionView) {
		this.exclusionView = exclusionView;
	}

	public List<String> getExclusions() {
		return exclusions;
	}

	public void setExclusions(List<String> exclusions) {
		this.exclusions = exclusions;
	}
	
	public boolean isExclusionsAndOp() {
		return exclusionsAndOp;
	}
	
	public void setExclusionsAndOp(boolean exclusionsAndOp) {
		this.exclusionsAndOp = exclusionsAndOp;
	}
	
	public List<MimeGroupBucket> getBuckets() {
		return buckets;
	}
	
	public void setBuckets(List<MimeGroupBucket> buckets) {
		this.buckets = buckets;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DateRangeFilter getDates() {
		return dates;
	}

	public void setDates(DateRangeFilter dates) {
		this.dates = dates;
	}

	/**
	 * Returns null both when no date range was sent and when the range lacks that bound. For
	 * example, a range with only from set gives a value for getDateFrom and null for getDateTo.
	 * The altitude getters behave the same way.
	 */
	public LocalDate getDateFrom() {
		return (this.dates!=null) ? this.dates.getFrom() : null;
	}

	public LocalDate getDateTo() {
		return (this.dates!=null) ? this.dates.getTo() : null;
	}

	public DecimalRangeFilter getAltitudes() {
		return altitudes;
	}

	public void setAltitudes(DecimalRangeFilter altitudes) {
		this.altitudes = altitudes;
	}

	public Double getAltitudeFrom() {
		return (this.altitudes!=null) ? this.altitudes.getFrom() : null;
	}

	public Double getAltitudeTo() {
		return (this.altitudes!=null) ? this.altitudes.getTo() : null;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public void setFilterType(FilterType filterType) {
		this.filterType = filterType;
	}

	public boolean isStorageShowAll() {
		return storageShowAll;
	}

	public void setStorageShowAll(boolean storageShowAll) {
		this.storageShowAll = storageShowAll;
	}

	/**
	 * Tri-state view of filterType. USED gives true, NOT_USED gives false, and any other value or
	 * a null filterType gives null. Calling equals on the constant means a null filterType returns
	 * null instead of throwing.
	 */
	public Boolean getUsed() {
		if (FilterType.USED.equals(this.filterType)) {
			return true;
		} else if (FilterType.NOT_USED.equals(this.filterType)) {
			return false;
		}
		return null;
	}

	/**
	 * Returns true or null and never false, so null means this criterion was not chosen.
	 * getWithNoAltitude follows the same rule.
	 */
	public Boolean getWithNoDate() {
		if (FilterType.WITH_NO_DATE.equals(this.filterType)) {
			return true;
		} 
		return null;
	}

	public Boolean getWithNoAltitude() {
		if (FilterType.WITH_NO_ALTITUDE.equals(this.filterType)) {
			return true;
		} 
		return null;
	}
}
