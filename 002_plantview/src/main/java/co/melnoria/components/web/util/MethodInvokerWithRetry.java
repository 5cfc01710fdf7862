/*
 * Looks up the target method once by name and argument count, then calls it reflectively up to the
 * given number of attempts with a fixed sleep between them. Each attempt first checks the thread's
 * interrupt flag. Checked exceptions from the method are wrapped in IllegalStateException, Errors
 * are rethrown unchanged, and each retryable failure is logged as a warning with its attempt
 * number.
 */
package co.melnoria.components.web.util;

import co.melnoria.components.web.util.ThreadInterruptionHelper.ThrowerForInterruption;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

/**
 * Invokes a method by name, retrying a failed call after a delay. Exceptions of the
 * non-retryable class propagate at once; an interruption before an attempt or during a delay
 * ends through the thrower. After the last attempt the last failure is thrown.
 */
public class MethodInvokerWithRetry {

	private static final Logger logger = LoggerFactory.getLogger(MethodInvokerWithRetry.class);

	private final ThrowerForInterruption thrower;
	/**
	 * A failure of this class or a subclass skips any remaining attempts.
	 */
	private final Class<? extends RuntimeException> nonRetryable;

	public MethodInvokerWithRetry(ThrowerForInterruption thrower, Class<? extends RuntimeException> nonRetryable) {
		this.thrower = thrower;
		this.nonRetryable = nonRetryable;
	}

	public Object invoke(int attempts, long delayMillis, Object target, String methodName, Object[] args) {
		// Overloads with the same argument count are not told apart: the first one
		// getDeclaredMethods lists is used, searching from the target's class upward. Argument
		// types are checked only when invoke runs.
		Method method = findMethod(target.getClass(), methodName, args.length);
		// Lets non-public and inherited methods be called.
		ReflectionUtils.makeAccessible(method);
		RuntimeException failure = null;
		for (int attempt = 1; attempt <= attempts; attempt++) {
			ThreadInterruptionHelper.checkForInterruption(thrower);
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getTargetException();
				// Errors are never retried.
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				// Wrapping gives every recorded failure a RuntimeException type, so nonRetryable
				// can match it and the final throw needs no throws clause.
				failure = cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
				if (nonRetryable.isInstance(failure)) {
					throw failure;
				}
				logger.warn("{}.{} attempt {}/{} failed: {}", target.getClass().getSimpleName(), methodName, attempt, attempts, cause.toString());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			// There is no sleep after the last attempt. For example, 3 attempts with 500 ms sleep
			// twice, 1 s in total, before the last failure is thrown.
			if (attempt < attempts) {
				try {
					Thread.sleep(delayMillis);
				} catch (InterruptedException e) {
					// The flag is restored before the thrower runs, so code after this call still
					// sees the interrupt.
					Thread.currentThread().interrupt();
					thrower.throwNow();
				}
			}
		}
		throw failure;
	}

	private static Method findMethod(Class<?> type, String name, int parameterCount) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == parameterCount) {
					return m;
				}
			}
		}
		throw new IllegalArgumentException("No method " + name + "/" + parameterCount + " in " + type.getName());
	}

}
