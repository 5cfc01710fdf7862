/*
 * Lets callers poll for interruption and choose which exception stands for it. The helper holds no
 * state, and isInterrupted reads the flag without clearing it.
 */
package co.melnoria.components.web.util;

public final class ThreadInterruptionHelper {

	/** Throws the exception that stands for an interrupted thread. */
	public interface ThrowerForInterruption {
		void throwNow() throws RuntimeException;
	}

	private ThreadInterruptionHelper() {
	}

	/** Throws through the thrower when the current thread is interrupted; the flag stays set. */
	public static void checkForInterruption(ThrowerForInterruption thrower) {
		if (Thread.currentThread().isInterrupted()) {
			thrower.throwNow();
		}
	}

}
