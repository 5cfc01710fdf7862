/*
 * Checks SystemEnvExpansion.expand against a real environment variable picked at run time, in the
 * %NAME%, ${NAME} and $NAME forms, and checks that unknown variables and plain paths come back
 * unchanged.
 */
package co.melnoria.components.template;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class SystemEnvExpansionTest {

	@Test
	public void expandsKnownVariablesAndKeepsUnknown() {
		// The name pattern keeps a variable that all three forms can spell. findFirst().get()
		// throws if the environment has no such variable.
		Map.Entry<String, String> var = System.getenv().entrySet().stream()
				.filter(e -> e.getKey().matches("[A-Za-z_][A-Za-z0-9_]*")).findFirst().get();
		String name = var.getKey(), value = var.getValue();
		assertEquals(value + "\\Projects", SystemEnvExpansion.expand("%" + name + "%\\Projects"));
		assertEquals(value + "/Projects", SystemEnvExpansion.expand("${" + name + "}/Projects"));
		assertEquals(value + "/a/" + value, SystemEnvExpansion.expand("$" + name + "/a/%" + name + "%"));
		// An unknown %...% reference is kept as written rather than replaced by an empty string.
		assertEquals("%WP06_UNKNOWN_VAR%/p", SystemEnvExpansion.expand("%WP06_UNKNOWN_VAR%/p"));
		assertEquals("D:\\plain\\path", SystemEnvExpansion.expand("D:\\plain\\path"));
	}
}
