/*
 * Decides, row by row, whether a project that an any-of id query returned must be dropped under an
 * AND filter. FilterOption holds the chosen ids and the operator and runs the check on plain id
 * strings. Its subclasses first turn project tags, hotspot tags or company exclusions into those
 * strings. Only the AND operator ever causes a skip.
 */
package co.melnoria.projects.util;

import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.domain.ProjectTag;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Tag and exclusion filters. The query selects rows having any of the chosen ids (OR); with the AND
 * operator the rows are then checked one by one and skipped unless they carry every chosen id.
 */
public final class FilterAndOpUtils {

	private FilterAndOpUtils() {
	}

	public static abstract class FilterOption {

		protected final List<String> optionIds;
		protected final boolean andOp;

		protected FilterOption(List<String> optionIds, boolean andOp) {
			// A null list becomes an empty one, so hasNoOptions and containsAll never see null.
			this.optionIds = optionIds != null ? optionIds : Collections.emptyList();
			this.andOp = andOp;
		}

		public List<String> getOptionIds() { return optionIds; }
		public boolean isAndOp() { return andOp; }
		public boolean hasNoOptions() { return optionIds.isEmpty(); }
		public boolean hasOptionIds() { return !hasNoOptions(); }

		/** true when the AND operator applies and the given ids lack one of the chosen ids */
		protected boolean andOpSkipIds(Collection<String> ids) {
			// With OR, or with nothing chosen, no row is skipped; under AND, a row without ids
			// lacks every chosen id and is skipped. Null ids are dropped before the check: chosen
			// [a, b] against row ids [a, null, c] gives {a, c}, which lacks b, so the row is
			// skipped.
			if (!andOp || hasNoOptions()) return false;
			if (ids == null || ids.isEmpty()) return true;
			Set<String> present = ids.stream().filter(Objects::nonNull).collect(Collectors.toSet());
			return !present.containsAll(optionIds);
		}
	}

	public static class FilterOptionTag extends FilterOption {

		public FilterOptionTag(List<String> tagIds, boolean andOp) {
			super(tagIds, andOp);
		}

		public boolean andOpSkip(List<ProjectTag> tags) {
			// Each tag counts by its id's tag id, and null tags are ignored; a null list is passed
			// on as null, which under AND means skip.
			return andOpSkipIds(tags == null ? null
					: tags.stream().filter(Objects::nonNull).map(t -> t.getId().getTagId()).collect(Collectors.toList()));
		}

		public boolean andOpSkipHotspot(List<ProjectHotspotTag> tags) {
			return andOpSkipIds(tags == null ? null
					: tags.stream().filter(Objects::nonNull).map(t -> t.getId().getTagId()).collect(Collectors.toList()));
		}
	}

	public static class FilterOptionExclusion extends FilterOption {

		public FilterOptionExclusion(List<String> exclusionIds, boolean andOp) {
			super(exclusionIds, andOp);
		}

		public boolean andOpSkip(List<ProjectCompany> exclusions) {
			return andOpSkipIds(exclusions == null ? null
					: exclusions.stream().filter(Objects::nonNull).map(ProjectCompany::getId).collect(Collectors.toList()));
		}
	}
}
