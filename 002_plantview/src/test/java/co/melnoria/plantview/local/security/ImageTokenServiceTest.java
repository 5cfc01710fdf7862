/*
 * Checks that ImageTokenService tokens hold the account id they were issued for and are verified
 * with a key held by each instance. A token is read as a payload before its first '.' and a
 * signature after it. A token whose payload, signature or key does not match gives an empty
 * result.
 */
package co.melnoria.plantview.local.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Optional;

import org.junit.Test;

public class ImageTokenServiceTest {

	private final ImageTokenService service = new ImageTokenService();

	@Test
	public void tokenNamesTheAccountItWasIssuedFor() {
		assertEquals(Optional.of("acc-1"), service.getUserid(service.generateToken("acc-1", 1000L)));
		// An id containing ':' must survive the round trip unchanged.
		assertEquals(Optional.of("a:b"), service.getUserid(service.generateToken("a:b", 1000L)));
	}

	@Test
	public void forgedOrForeignTokensAreRefused() {
		String token = service.generateToken("acc-1", 1000L);
		String other = service.generateToken("acc-2", 1000L);
		// another account's payload with this token's signature
		assertFalse(service.getUserid(other.substring(0, other.indexOf('.')) + token.substring(token.indexOf('.'))).isPresent());
		// a token of another running instance (another key)
		assertFalse(service.getUserid(new ImageTokenService().generateToken("acc-1", 1000L)).isPresent());
		// A string with no '.', and a valid token with one extra character, are both refused
		// rather than throwing.
		assertFalse(service.getUserid("garbage").isPresent());
		assertFalse(service.getUserid(token + "x").isPresent());
	}

}
