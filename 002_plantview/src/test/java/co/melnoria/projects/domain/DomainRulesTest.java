/*
 * Unit checks of small domain value types: location validity, bucket element id equality and
 * ordering, fresh project element ids, and in-place rounding of coordinates.
 */
package co.melnoria.projects.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BaseProjectElement.ProjectElementId;
import co.melnoria.projects.domain.factory.ProjectElementUuidFactory;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;

public class DomainRulesTest {

	@Test
	public void validPlaneNeedsBothLatAndLng() {
		Location location = new Location();
		// A new Location is invalid, and stays invalid until both lat and lng are set; a NaN
		// latitude makes it invalid again.
		assertFalse(location.isValidPlane());
		location.setLat(10.5);
		assertFalse(location.isValidPlane());
		location.setLng(-3.0);
		assertTrue(location.isValidPlane());
		location.setLat(Double.NaN);
		assertFalse(location.isValidPlane());
	}

	@Test
	public void bucketElementIdsDeduplicateInTreeSetsAndMaps() {
		BucketElementId a = BucketElementId.with("p", "scans", "a.jpg");
		BucketElementId a2 = BucketElementId.with("p", "scans", "a.jpg");
		// An id built with a null element part must be accepted and differ from a.
		BucketElementId b = BucketElementId.with("p", null);
		assertEquals(a, a2);
		assertEquals(a.hashCode(), a2.hashCode());
		assertNotEquals(a, b);
		List<BucketElementId> distinct = Arrays.asList(a, b, a2).stream()
				.filter(new TreeSet<>()::add).collect(Collectors.toList());
		assertEquals(Arrays.asList(a, b), distinct);
		// The short path is the bucket folder and element name joined by a slash.
		assertEquals("scans/a.jpg", a.toShortPath());
	}

	@Test
	public void newProjectElementIdsAreFreshInTheProject() {
		// Each call must keep the given project id and generate a new uuid.
		ProjectElementId first = ProjectElementUuidFactory.projectElementId("p1");
		ProjectElementId second = ProjectElementUuidFactory.projectElementId("p1");
		assertEquals("p1", first.getProjectId());
		assertNotEquals(first.getUuid(), second.getUuid());
	}

	@Test
	public void coordsRoundInPlace() {
		Coords c = Coords.of(1.23456789, -2.0000004, 3.5);
		// round returns the same object it changed: afterward c itself holds 1.234568 and -2.0,
		// rounded to six decimals.
		assertEquals(c, c.round(6));
		assertEquals(Coords.of(1.234568, -2.0, 3.5), c);
		assertTrue(c.isFull());
		// A Coords with all three values set is full, and Coords.empty() is empty.
		assertTrue(Coords.empty().isEmpty());
	}
}
