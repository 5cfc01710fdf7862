/*
 * A plain int holder with no synchronization. Overflow wraps like normal int arithmetic, e.g.
 * MAX_VALUE plus 1 gives MIN_VALUE.
 */
package co.melnoria.components.web.util;

/**
 * A mutable int sum, usable from lambdas of one thread.
 */
public class IntegerAdder {

	private int value;

	public void add(int delta) {
		value += delta;
	}

	public int get() {
		return value;
	}

}
