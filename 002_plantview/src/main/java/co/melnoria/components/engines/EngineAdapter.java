/*
 * Subclasses fill the protected processor and post-processor lists; work then passes one context
 * and one response through both lists in turn.
 */
package co.melnoria.components.engines;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the runnable processors in list order, then every post-processor with the first error (or
 * null). The response carries the outcome; errors are reported through it, not thrown.
 */
public abstract class EngineAdapter<C, R> {

	protected List<Processor<C>> processors = new ArrayList<>();

	protected List<PostProcessor<C, R>> postProcessors = new ArrayList<>();

	public R work(C context, R response) {
		Throwable error = null;
		try {
			for (Processor<C> processor : processors) {
				if (processor.isRunnable(context)) processor.process(context);
			}
		} catch (Throwable t) {
			error = t;
		}
		for (PostProcessor<C, R> postProcessor : postProcessors) {
			// A post-processor that throws leaves work with that exception, and the remaining ones
			// are skipped.
			postProcessor.process(context, response, error);
		}
		return response;
	}
}
