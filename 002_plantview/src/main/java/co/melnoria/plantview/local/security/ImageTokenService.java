/*
 * Issues and checks signed tokens of the form payload.signature, with both parts in unpadded
 * URL-safe Base64. generateToken encodes timestamp:accountId as the payload and signs the encoded
 * text. getUserid recomputes the signature over the payload text, compares it in constant time,
 * and only then decodes the payload. The key exists only in memory, so tokens from an earlier run
 * never validate.
 */
package co.melnoria.plantview.local.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

/**
 * The image token ({@code t}) that thumbnail, zoomify and panorama tile URLs carry in place of the
 * session, since those requests bypass the security filter chain. A token names the account and the
 * sign-in it was issued for and is signed (HMAC-SHA256) with a key made at start-up, so it cannot be
 * forged and is valid until the application stops.
 */
@Service
public class ImageTokenService {

	private static final String ALGORITHM = "HmacSHA256";

	private final SecretKeySpec key;

	public ImageTokenService() {
		// A 256-bit key from SecureRandom, made once per instance and never stored.
		byte[] secret = new byte[32];
		new SecureRandom().nextBytes(secret);
		key = new SecretKeySpec(secret, ALGORITHM);
	}

	public String generateToken(String accountId, long timestamp) {
		// Example: timestamp 1000 and account a1 give the Base64url form of "1000:a1" as the
		// payload; the signature covers those Base64 characters, not the raw bytes.
		String payload = encode((timestamp + ":" + accountId).getBytes(StandardCharsets.UTF_8));
		return payload + "." + encode(sign(payload));
	}

	/** The account id the token was issued for, empty when the token is not one of ours. */
	public Optional<String> getUserid(String token) {
		int dot = token == null ? -1 : token.indexOf('.');
		// dot <= 0 rejects null, a token with no dot, and a token that starts with a dot (an empty
		// payload).
		if (dot <= 0) {
			return Optional.empty();
		}
		String payload = token.substring(0, dot);
		try {
			byte[] signature = Base64.getUrlDecoder().decode(token.substring(dot + 1));
			// MessageDigest.isEqual takes the same time wherever the bytes differ; a wrong or
			// truncated signature gives empty.
			if (!MessageDigest.isEqual(sign(payload), signature)) {
				return Optional.empty();
			}
			String decoded = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
			// Everything after the first colon is returned, so an account id that contains colons
			// stays whole; the timestamp is not checked.
			return Optional.of(decoded.substring(decoded.indexOf(':') + 1));
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	private byte[] sign(String payload) {
		try {
			// A new Mac is made on every call because Mac instances are not thread-safe; only the
			// key is shared.
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(key);
			// US-ASCII is enough because the payload is Base64 text.
			return mac.doFinal(payload.getBytes(StandardCharsets.US_ASCII));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

}
