/*
 * Runs each of the context's projects through a fixed chain of internal project processors, with
 * no configuration check. For every project the chain is walked in order; steps that are not
 * runnable are skipped, and the chain stops early when a step's process returns false. A throwable
 * from a step ends that project's chain. It is turned into a readable message where its type
 * allows, logged with the name of the step last reached, and then the next project is handled. No
 * throwable from a step propagates out of process.
 */
package co.melnoria.plantview.local.components.online.processor;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.api.client.network.NetworkAccessException;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectException;
import co.melnoria.plantview.local.components.exceptions.ProjectMergedShareOutFreeException;
import co.melnoria.plantview.local.components.io.service.exceptions.IOServiceException;
import co.melnoria.plantview.local.components.online.BotWorkerContext;
import co.melnoria.plantview.local.components.online.processor.projects.CleanAndDownloadInternalProcessor;
import co.melnoria.plantview.local.components.online.processor.projects.InternalProjectProcessor;
import co.melnoria.plantview.local.components.online.processor.projects.NewProjectInternalProcessor;
import co.melnoria.plantview.local.components.online.processor.projects.ProjectMergedInfoProcessor;
import co.melnoria.plantview.local.components.online.processor.projects.SkipInternalProcessor;
import co.melnoria.plantview.local.components.online.processor.projects.SyncDeleteInternalProcessor;
import co.melnoria.plantview.local.components.online.processor.projects.SynchronizeInternalProcessor;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectMergedProcessor implements Processor {

    private static Logger logger = LoggerFactory.getLogger(ProjectMergedProcessor.class);

    protected LocalMessages localMessages;
    /**
     * Walked front to back, so a step that returns false keeps every later step from running for
     * that project.
     */
    protected List<InternalProjectProcessor> processors = new ArrayList<>();

    public ProjectMergedProcessor(LocalMessages localMessages) {
        this.localMessages = localMessages;
        // Info and skip steps come before the new-project, sync and download steps. If either
        // returns false, none of those later steps run for that project.
        processors.add(new ProjectMergedInfoProcessor());
        processors.add(new SkipInternalProcessor());
        processors.add(new NewProjectInternalProcessor());
        processors.add(new SyncDeleteInternalProcessor());
        processors.add(new SynchronizeInternalProcessor());
        processors.add(new CleanAndDownloadInternalProcessor());
    }

    @Override
    public boolean isRunnable(BotWorkerContext context) {
        return true;
    }

    @Override
    public void process(BotWorkerContext context) {

        List<ProjectMerged> projects = context.getProjects();

        boolean nextProcessor;
        Throwable error = null;
        String errorMessage = null;
        InternalProjectProcessor lastProcessor = null;

        for (ProjectMerged project : projects) {
            // Reset for each project, so an earlier project's error or step is not logged again.
            error = null;
            errorMessage = null;
            lastProcessor = null;

            logger.info(context.getLogMessage(""));

            try {
                nextProcessor = true;
                for (InternalProjectProcessor processor : processors) {
                    // Assigned before isRunnable, so if either isRunnable or process throws, the
                    // log names that step.
                    lastProcessor = processor;
                    if (processor.isRunnable(context, project)) {
                        nextProcessor = processor.process(context, project);
                        if (!nextProcessor) {
                            break;
                        }
                    }
                }
            } catch (Throwable e){
                error = e;
            } finally {
                // error is set only by the catch, so only failed projects are logged here.
                if(error != null){
                    if (error instanceof ProjectMergedShareOutFreeException) {
                        ProjectMergedShareOutFreeException pmsoex = (ProjectMergedShareOutFreeException) error;
                        ProjectMerged merged = pmsoex.getProjectMerged();
                        // For a share-out failure, the message depends on whether the merged
                        // project carries the share-expired lock.
                        if (merged.isShareExpiredLock()) {
                            errorMessage = localMessages.getMessage("lbl.project.shared.share_out.free.not_available");
                        } else {
                            errorMessage = localMessages.getMessage("lbl.project.shared.not_active");
                        }
                    } else if (error instanceof ProjectException) {
                        // Decoded with the context's messages rather than with localMessages.
                        errorMessage = Utils.decodeProjectExceptionMessage(context.getMessages(), project, (ProjectException) error);
                    } else if (error instanceof IOServiceException || error instanceof NetworkAccessException){
                        errorMessage = ThrowableUtils.resolveCauseMessageOrPrint(error);
                    }

                    // Recognised types log one message line. Any other throwable, or a recognised
                    // type whose message comes back null, logs a short form plus the full stack
                    // trace.
                    if(errorMessage != null){
                        logger.error(context.getLogMessage(project,
                                                lastProcessor.getClass().getSimpleName().concat(": ").concat(errorMessage)));
                    } else {
                        logger.error(context.getLogMessage(project,
                                                lastProcessor.getClass().getSimpleName().concat(": ")
                                                        .concat(ThrowableUtils.prettyPrintShort(error, false))),
                                                error);
                    }
                }
            }
        }
    }
}
