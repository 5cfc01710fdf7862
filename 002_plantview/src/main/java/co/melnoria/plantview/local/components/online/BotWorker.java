/*
 * Runs the per-company processing pipeline. After Spring injects localMessages, afterPropertiesSet
 * registers five processors in a fixed order and one post processor. Then run applies the
 * processors in turn to one shared BotWorkerContext and afterwards calls every post processor,
 * passing the error if there was one. The result is read from the context, so processors report
 * through it rather than by return value.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.plantview.local.components.online.processor.DiskUsageProcessor;
import co.melnoria.plantview.local.components.online.processor.EndPostProcessor;
import co.melnoria.plantview.local.components.online.processor.ExpirationProcessor;
import co.melnoria.plantview.local.components.online.processor.ObsoleteProjectCleanerProcessor;
import co.melnoria.plantview.local.components.online.processor.PostProcessor;
import co.melnoria.plantview.local.components.online.processor.Processor;
import co.melnoria.plantview.local.components.online.processor.ProjectMergedProcessor;
import co.melnoria.plantview.local.components.online.processor.UsedSpaceInfoProcessor;
import co.melnoria.plantview.local.i18n.LocalMessages;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Bot worker processor.
 */
@Component
public class BotWorker extends BotWorkerAdapter implements InitializingBean {

	@Autowired
	LocalMessages localMessages;

	/**
	 * Process input projects
	 */
	public BotWorkerResult run(BotWorkerContext context) {

		// Stays null on a clean pass; post processors receive it to tell success from failure.
		Throwable error = null;

		try {
			for (Processor processor : getProcessors()) {

				// An interrupt stops the remaining processors; Thread.interrupted clears the flag,
				// so post processors still run and the caller no longer sees the interrupt.
				if (Thread.currentThread().isInterrupted()) {
					Thread.interrupted();
					break;
				}

				// A processor whose isRunnable returns false is skipped and the loop goes on.
				if (processor.isRunnable(context))
					processor.process(context);
			}
		} catch (Throwable t) {
			// The first Throwable ends the pipeline, so processors after the failing one are not
			// called.
			error = t;

			// Executes post processors
			for (PostProcessor postProcessor : getPostProcessors()) {
				postProcessor.process(context, error);
			}

			return context.getBotWorkerResult();
		}

		// Executes post processors
		for (PostProcessor postProcessor : getPostProcessors()) {
			postProcessor.process(context, error);
		}

		return context.getBotWorkerResult();
	}

	/**
	 * Registration order is execution order in run. localMessages is already injected when this
	 * callback fires, which ProjectMergedProcessor depends on.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {

		// Register processors
		addProcessor(new ObsoleteProjectCleanerProcessor());
		addProcessor(new DiskUsageProcessor());
		addProcessor(new UsedSpaceInfoProcessor());
		addProcessor(new ExpirationProcessor());
		addProcessor(new ProjectMergedProcessor(localMessages));

		// Register post processors
		addPostProcessor(new EndPostProcessor());
	}

}
