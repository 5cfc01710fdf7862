/*
 * Checks that EncryptedSecurityEncoder encodes reversibly and that `matches` accepts only the
 * original raw value against its own encoding. The encoder's systemInfo field is set by reflection
 * in the constructor because it is not built by a container.
 */
package co.melnoria.plantview.local.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import co.melnoria.components.system.service.SystemInfoService;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class EncryptedSecurityEncoderTest {

	private final EncryptedSecurityEncoder encoder = new EncryptedSecurityEncoder();

	public EncryptedSecurityEncoderTest() {
		ReflectionTestUtils.setField(encoder, "systemInfo", new SystemInfoService());
	}

	@Test
	public void roundTripsAndMatches() {
		// The raw value contains a non-ASCII "€" and a colon, so the round trip must keep both.
		// `matches` must refuse a different raw value, a stored value that is not an encoding, and
		// a null raw value.
		String encoded = encoder.encode("s3cr€t:pwd");
		assertNotEquals("s3cr€t:pwd", encoded);
		assertEquals("s3cr€t:pwd", encoder.decode(encoded));
		assertTrue(encoder.matches("s3cr€t:pwd", encoded));
		assertFalse(encoder.matches("s3cr€t:pwd2", encoded));
		assertFalse(encoder.matches("s3cr€t:pwd", "not-encrypted"));
		assertFalse(encoder.matches(null, encoded));
	}

}
