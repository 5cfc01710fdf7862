/*
 * Tests HierarchicalEnvironmentConfiguration on a Spring StandardEnvironment with one map source
 * added last, behind the JVM system properties and process environment that StandardEnvironment
 * already holds. It checks that a system property wins over the map and that an empty one falls
 * back to it. It also checks that blank values read as absent, that placeholders resolve, that
 * defaults apply to missing keys, and that profile checks follow the active profiles.
 */
package co.melnoria.components.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

public class HierarchicalEnvironmentConfigurationTest {

	private static final String KEY = "wp06.test.datasource.url";

	@After
	public void clear() {
		// System properties are JVM-wide, so the key is cleared after each test to keep other
		// tests from seeing it.
		System.clearProperty(KEY);
	}

	private EnvironmentConfiguration config(Map<String, Object> file) {
		StandardEnvironment environment = new StandardEnvironment();
		// addLast puts the map below the system properties, which is why setProperty can override
		// its values.
		environment.getPropertySources().addLast(new MapPropertySource("file", file));
		environment.setActiveProfiles("online");
		return new HierarchicalEnvironmentConfiguration(environment);
	}

	@Test
	public void systemPropertyOverridesFileAndBlankFallsThrough() {
		Map<String, Object> file = new HashMap<>();
		file.put(KEY, "jdbc:file");
		file.put("wp06.test.port", "8080");
		file.put("wp06.test.blank", " ");
		file.put("wp06.test.ref", "${wp06.test.port}/x");
		EnvironmentConfiguration config = config(file);

		assertEquals("jdbc:file", config.getString(KEY).get());
		System.setProperty(KEY, "jdbc:launcher");
		assertEquals("jdbc:launcher", config.getString(KEY).get());
		// An empty system property does not hide the map value: the lookup goes on to the map, and
		// the default "def" is unused.
		System.setProperty(KEY, "");
		assertEquals("jdbc:file", config.getString(KEY, "def"));

		assertEquals(Optional.of(8080), config.getInteger("wp06.test.port"));
		// The placeholder resolves against the same sources, so ${wp06.test.port}/x becomes
		// 8080/x.
		assertEquals("8080/x", config.getProperty("wp06.test.ref", null));
		// A value of a single space counts as unset, so the default null comes back.
		assertEquals(null, config.getString("wp06.test.blank", null));
		assertEquals(3, config.getInteger("wp06.test.missing", 3));
		assertFalse(config.getString("wp06.test.missing").isPresent());
	}

	@Test
	public void profiles() {
		EnvironmentConfiguration config = config(new HashMap<>());
		assertTrue(config.isProfileActive("online"));
		assertTrue(config.notProfileActive("demo"));
	}
}
