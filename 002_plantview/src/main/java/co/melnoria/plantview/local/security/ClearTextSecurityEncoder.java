/*
 * An identity SecurityEncoder: encode and decode return their input unchanged.
 */
package co.melnoria.plantview.local.security;

import java.util.Objects;

/** Development encoder (profile security_development): passwords are stored as they are. */
public class ClearTextSecurityEncoder implements SecurityEncoder {

	@Override
	public String encode(String raw) {
		return raw;
	}

	@Override
	public String decode(String encoded) {
		return encoded;
	}

	@Override
	public boolean matches(String raw, String encoded) {
		// A null raw password never matches, even when the stored value is also null.
		return raw != null && Objects.equals(raw, encoded);
	}

}
