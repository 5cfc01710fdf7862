/*
 * Two generators backed by static random sources; tsid also keeps the last issued value in an
 * AtomicLong that all threads share.
 */
package co.melnoria.components.jdbc.factory;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generators of string ids for new rows.
 */
public final class UUIDFactory {

	private static final char[] CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final AtomicLong LAST = new AtomicLong();

	private UUIDFactory() {
	}

	/**
	 * A random UUID as 32 hex digits, without dashes.
	 */
	public static String significantBits() {
		UUID uuid = UUID.randomUUID();
		// %016x prints a negative half in two's complement, so the result is always 32 lowercase
		// digits.
		return String.format("%016x%016x", uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}

	/**
	 * A time-sorted id of 13 Crockford base-32 characters: 42 bits of epoch milliseconds then 22
	 * random bits; ids made in the same millisecond by this JVM keep increasing.
	 */
	public static String tsid() {
		long candidate = (System.currentTimeMillis() << 22) | (RANDOM.nextInt() & 0x3FFFFF);
		// If the clock stands still or goes back, last + 1 is used instead, so ids from this JVM
		// strictly increase.
		long value = LAST.accumulateAndGet(candidate, (last, next) -> next > last ? next : last + 1);
		char[] chars = new char[13];
		// Thirteen characters of 5 bits cover 65 bits, so the first character carries only the top
		// 4 bits.
		for (int i = 12; i >= 0; i--) {
			chars[i] = CROCKFORD[(int) (value & 0x1F)];
			value >>>= 5;
		}
		return new String(chars);
	}

	public static String tsid(String prefix) {
		return prefix.concat(tsid());
	}
}
