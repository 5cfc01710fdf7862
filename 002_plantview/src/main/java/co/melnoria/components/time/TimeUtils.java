/*
 * Converts between Date and java.time types through the system default zone, so the results depend
 * on the JVM's zone setting. Every conversion maps null to null. The class also holds a shared
 * date-time format and a sleep that keeps the thread's interrupt status.
 */
package co.melnoria.components.time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Date helpers in the system time zone; conversions of null give null.
 */
public final class TimeUtils {

	/**
	 * FastDateFormat is thread-safe, so this single instance can be shared. It writes a 24-hour
	 * clock with 19 characters.
	 */
	public static final FastDateFormat FORMAT_DATE_TIME = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	private TimeUtils() {
	}

	public static Date now() {
		return new Date();
	}

	/**
	 * Compares instants, so a java.sql.Timestamp and a Date of the same millisecond are equal.
	 */
	public static boolean isNotEqual(Date a, Date b) {
		// Compares getTime() values rather than calling Date.equals. Two nulls count as equal, and
		// one null counts as not equal.
		return !Objects.equals(a == null ? null : a.getTime(), b == null ? null : b.getTime());
	}

	public static LocalDateTime toLocalDateTime(Date date) {
		return date == null ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
	}

	public static LocalDate toLocalDate(Date date) {
		return date == null ? null : toLocalDateTime(date).toLocalDate();
	}

	public static LocalDateTime toStartingDateTime(LocalDate date) {
		return date == null ? null : date.atStartOfDay();
	}

	public static Date toDate(LocalDateTime dateTime) {
		// In a daylight-saving gap, atZone moves the local time forward, so a round trip through
		// toLocalDateTime may not give back the same value.
		return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Sleeps for the given milliseconds; an interrupt ends the wait and keeps the interrupt flag.
	 */
	public static void threadWait(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
