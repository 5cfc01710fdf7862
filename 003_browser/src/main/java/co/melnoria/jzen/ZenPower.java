/*
 * Loads its settings once, when the class is first initialised, and every method only reads that
 * shared Properties; a failed load makes the class unusable. pushYaYa copies one prefixed set into
 * the caller's Properties, while goIn and goOut build a fresh cipher per call from the named
 * passphrase, so calls share only the random source and need no order.
 */
package co.melnoria.jzen;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Supplies the workspace's secret settings and encrypts what leaves it.
 * <p>
 * The settings come from {@code zenpower.properties} beside this class: a named set is every entry
 * {@code <set>.<key>=<value>}, pushed into the given properties as {@code <key>=<value>} (the
 * embedded database's credentials and options). {@code goIn}/{@code goOut} encrypt and decrypt with
 * AES-GCM under the passphrase stored as {@code key.<name>}; the output is the random IV followed by
 * the cipher text (Base64 for strings).
 */
public final class ZenPower {

	private static final int IV_LENGTH = 12;
	private static final Properties SETTINGS = load();
	private static final SecureRandom RANDOM = new SecureRandom();

	private ZenPower() {
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = ZenPower.class.getResourceAsStream("zenpower.properties")) {
			properties.load(in);
		} catch (IOException x) {
			throw new UncheckedIOException(x);
		}
		return properties;
	}

	public static void pushYaYa(Properties target, String set) {
		// The dot in the prefix keeps set "db" from matching keys of a set "db2"; db.user=x
		// becomes user=x in target, overwriting any value already there.
		String prefix = set + ".";
		for (String name : SETTINGS.stringPropertyNames()) {
			if (name.startsWith(prefix)) {
				target.setProperty(name.substring(prefix.length()), SETTINGS.getProperty(name));
			}
		}
	}

	/**
	 * The crypt settings of an encrypted database, pushed like any other set.
	 */
	public static void pushPushYaYa(Properties target, String set) {
		pushYaYa(target, set);
	}

	public static String goIn(String text, String keyName) {
		return Base64.getEncoder().encodeToString(goIn(text.getBytes(StandardCharsets.UTF_8), keyName));
	}

	public static String goOut(String text, String keyName) {
		return new String(goOut(Base64.getDecoder().decode(text), keyName), StandardCharsets.UTF_8);
	}

	public static byte[] goIn(byte[] data, String keyName) {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on each call makes the same text encrypt differently each time; GCM
		// requires that an IV is never reused under one key.
		RANDOM.nextBytes(iv);
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, keyName, iv, data, 0, data.length);
		// Example: 5 bytes of data give 5 + 16 tag bytes from GCM, so the output is 12 + 21 = 33
		// bytes.
		return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
	}

	public static byte[] goOut(byte[] data, String keyName) {
		byte[] iv = new byte[IV_LENGTH];
		// Input shorter than 12 bytes makes arraycopy throw; altered data or a different key fails
		// GCM's tag check in crypt and surfaces as IllegalStateException.
		System.arraycopy(data, 0, iv, 0, IV_LENGTH);
		return crypt(Cipher.DECRYPT_MODE, keyName, iv, data, IV_LENGTH, data.length - IV_LENGTH);
	}

	private static byte[] crypt(int mode, String keyName, byte[] iv, byte[] data, int offset, int length) {
		String passphrase = SETTINGS.getProperty("key." + keyName);
		if (passphrase == null) {
			throw new IllegalArgumentException("Unknown key " + keyName);
		}
		try {
			// The key is the SHA-256 of the passphrase cut to its first 16 bytes by the
			// SecretKeySpec below, giving AES-128, so one passphrase always gives the same key.
			byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
			return cipher.doFinal(data, offset, length);
		} catch (GeneralSecurityException x) {
			throw new IllegalStateException("Crypt error", x);
		}
	}
}
