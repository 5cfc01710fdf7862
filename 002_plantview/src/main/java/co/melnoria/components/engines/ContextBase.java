/*
 * Subclasses supply logId, and every info and error call passes its text through logMessage before
 * it reaches the SLF4J logger.
 */
package co.melnoria.components.engines;

import co.melnoria.components.errors.ThrowableUtils;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * Log helpers that prefix every message with the run's id: id "X" and "done" give "X - done".
 */
public abstract class ContextBase {

	public abstract String logId();

	public void info(Logger logger, String message) {
		logger.info(logMessage(message));
	}

	public void info(Logger logger, String message, Object... args) {
		// The args fill the {} placeholders of the message after the id prefix has been added.
		logger.info(logMessage(message), args);
	}

	public void error(Logger logger, String message) {
		logger.error(logMessage(message));
	}

	/**
	 * Logs the root-cause message together with the full stack trace.
	 */
	public void error(Logger logger, Throwable error) {
		logger.error(logMessage(ThrowableUtils.resolveCauseMessage(error)), error);
	}

	protected String logMessage(String message) {
		// A null message yields just the prefix, e.g. "X - ".
		return logId().concat(" - ").concat(Optional.ofNullable(message).orElse(""));
	}
}
