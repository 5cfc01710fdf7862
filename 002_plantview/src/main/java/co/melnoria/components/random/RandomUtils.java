/*
 * Random strings drawn from 62 letters and digits, using one SecureRandom that all callers share.
 */
package co.melnoria.components.random;

import java.security.SecureRandom;

public final class RandomUtils {

	private static final char[] ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	private RandomUtils() {
	}

	public static String alphanumeric(int length) {
		// Length 0 gives ""; a negative length throws NegativeArraySizeException.
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = ALPHANUMERIC[RANDOM.nextInt(ALPHANUMERIC.length)];
		}
		return new String(chars);
	}
}
