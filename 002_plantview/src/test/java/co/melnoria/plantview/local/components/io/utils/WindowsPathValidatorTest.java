/*
 * Checks that WindowsPathValidator accepts drive and UNC paths and refuses the rest: null, blank,
 * relative or drive-relative paths, reserved characters, device names, trailing dots or spaces,
 * and a 300-character segment.
 */
package co.melnoria.plantview.local.components.io.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WindowsPathValidatorTest {

	@Test
	public void acceptsDriveAndUncPaths() {
		assertTrue(WindowsPathValidator.validate("C:\\Projects\\Plant 1").isValid());
		assertTrue(WindowsPathValidator.validate("\\\\server\\share\\data").isValid());
	}

	@Test
	public void refusals() {
		String[] refused = { null, "", "  ", "Projects\\a", "C:Projects", "C:\\a|b", "C:\\a\\b?", "C:\\x\\CON",
				"C:\\x\\lpt1.txt", "C:\\x\\name.", "C:\\x\\name ", "C:\\a\"b", "C:\\" + "a".repeat(300) };
		for (String path : refused) {
			assertFalse(String.valueOf(path), WindowsPathValidator.validate(path).isValid());
		}
	}
}
