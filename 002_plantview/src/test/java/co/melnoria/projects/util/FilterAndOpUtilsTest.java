/*
 * Checks the AND/OR skip rule of FilterAndOpUtils options. With AND chosen, andOpSkip is true when
 * a row's list lacks any chosen id. With OR chosen, or with no ids chosen, it never skips. The
 * same rule is checked for project tags, hotspot tags and companies, including null lists.
 */
package co.melnoria.projects.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.domain.ProjectTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FilterAndOpUtilsTest {

	/**
	 * Only the tag id matters to the filter, so nothing else is set.
	 */
	private static ProjectTag tag(String id) {
		ProjectTag tag = new ProjectTag();
		tag.getId().setTagId(id);
		return tag;
	}

	private static ProjectHotspotTag hotspotTag(String id) {
		ProjectHotspotTag tag = new ProjectHotspotTag();
		// Project "p" and hotspot "h" are fixed; only the tag id varies.
		tag.setId(ProjectHotspotTag.ProjectHotspotTagId.with("p", "h", id));
		return tag;
	}

	private static ProjectCompany company(String id) {
		ProjectCompany company = new ProjectCompany();
		company.setId(id);
		return company;
	}

	@Test
	public void andOpSkipsRowsLackingAnyChosenId() {
		FilterAndOpUtils.FilterOptionTag and = new FilterAndOpUtils.FilterOptionTag(Arrays.asList("a", "b"), true);
		// The row holds b, c and a; both chosen ids a and b are present, so it is kept. Order and
		// extra ids do not matter.
		assertFalse(and.andOpSkip(Arrays.asList(tag("b"), tag("c"), tag("a"))));
		assertTrue(and.andOpSkip(Arrays.asList(tag("a"), tag("c"))));
		// A null row list cannot hold the chosen ids, so it is skipped.
		assertTrue(and.andOpSkip(null));
		assertFalse(and.andOpSkipHotspot(Arrays.asList(hotspotTag("a"), hotspotTag("b"))));
		assertTrue(and.andOpSkipHotspot(Collections.singletonList(hotspotTag("a"))));

		FilterAndOpUtils.FilterOptionExclusion exclusion = new FilterAndOpUtils.FilterOptionExclusion(Arrays.asList("c1", "c2"), true);
		// The company row holds only c2 while c1 and c2 are chosen, so it is skipped.
		assertTrue(exclusion.andOpSkip(Collections.singletonList(company("c2"))));
		assertFalse(exclusion.andOpSkip(Arrays.asList(company("c2"), company("c1"))));
	}

	@Test
	public void orOpAndEmptyOptionsNeverSkip() {
		FilterAndOpUtils.FilterOptionTag or = new FilterAndOpUtils.FilterOptionTag(Arrays.asList("a", "b"), false);
		// OR keeps the row even though c matches neither a nor b.
		assertFalse(or.andOpSkip(Collections.singletonList(tag("c"))));
		assertTrue(or.hasOptionIds());

		List<String> none = null;
		// A null id list becomes an empty option list, and with nothing chosen even a null row
		// list is kept.
		FilterAndOpUtils.FilterOptionExclusion empty = new FilterAndOpUtils.FilterOptionExclusion(none, true);
		assertTrue(empty.hasNoOptions());
		assertTrue(empty.getOptionIds().isEmpty());
		assertFalse(empty.andOpSkip(null));
	}
}
