/*
 * Contract for one per-project step: isRunnable decides whether the step applies, and process
 * performs it using the shared worker context.
 */
package co.melnoria.plantview.local.components.online.processor.projects;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.online.BotWorkerContext;

public interface InternalProjectProcessor {

	boolean isRunnable(BotWorkerContext context, ProjectMerged project);
	
	boolean process(BotWorkerContext context, ProjectMerged project);
	
}
