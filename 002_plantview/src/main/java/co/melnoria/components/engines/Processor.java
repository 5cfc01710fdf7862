/*
 * Steps share state only through the context object, which is passed to each of them in turn.
 */
package co.melnoria.components.engines;

/**
 * One step of an engine run. A step that is not runnable is skipped; throwing stops the run.
 */
public interface Processor<C> {

	default boolean isRunnable(C context) {
		return true;
	}

	void process(C context);
}
