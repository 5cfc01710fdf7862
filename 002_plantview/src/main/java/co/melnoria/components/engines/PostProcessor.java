/*
 * Gets the same context and response as work, so it can record the run's outcome.
 */
package co.melnoria.components.engines;

/**
 * Runs after the processors, even when one failed. The error is null when all of them finished.
 */
public interface PostProcessor<C, R> {

	void process(C context, R response, Throwable error);
}
