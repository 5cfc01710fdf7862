/*
 * A contract of three operations: encode, its inverse decode, and matches, which checks a raw
 * password against a stored one.
 */
package co.melnoria.plantview.local.security;

/**
 * Encodes the passwords stored with the local identities. Encoding is reversible, because the
 * stored password is also sent to the central server.
 */
public interface SecurityEncoder {

	String encode(String raw);

	String decode(String encoded);

	boolean matches(String raw, String encoded);

}
