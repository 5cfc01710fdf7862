/*
 * Extends the JDK LongAdder only to add get as another name for sum(). It shares its simple name
 * with the JDK class, so the import decides which one is used.
 */
package co.melnoria.components.web.util;

/**
 * A thread-safe long sum usable from lambdas, read with {@link #get()}.
 */
public class LongAdder extends java.util.concurrent.atomic.LongAdder {

	private static final long serialVersionUID = 1L;

	public long get() {
		return sum();
	}

}
