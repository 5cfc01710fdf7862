/*
 * Fills in disk usage for storage elements that have none recorded, and runs only while the
 * company configuration is not deleted. Pending elements are grouped by project id, and each
 * project's folder is resolved under the active path. Each element is measured through the IO
 * service, and the figure is written back through the storage service. A failure on one element is
 * logged and the loop goes on. A missing project folder skips that project with a warning, a
 * missing active path skips every project, and thread interruption ends the run at the next
 * element.
 */
package co.melnoria.plantview.local.components.online.processor;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.string.FormatUtils;
import co.melnoria.plantview.local.components.online.BotWorkerContext;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.storage.domain.StorageElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskUsageProcessor extends NotDeletedProcessorAdapter {

    private static Logger logger = LoggerFactory.getLogger(DiskUsageProcessor.class);

    @Override
    public void process(BotWorkerContext context) {

        List<StorageElement> storageElementList = context.listStorageElementWithoutDiskUsage();
        // Grouping lets each project be looked up and its folder resolved once. For example,
        // elements in projects A, A, B give two keys: A with two elements and B with one.
        Map<String, List<StorageElement>> storageElementMap = storageElementList.stream()
                .collect(Collectors.groupingBy(se -> se.getId().getProjectId(), Collectors.toList()));

        // When nothing is pending, only the closing log line is written.
        if (!storageElementList.isEmpty()) {
            logger.info(context.getLogMessage("found {} project{}and {} element{}without disk usage calculation"),
                    storageElementMap.size(), FormatUtils.plural(storageElementMap.size()),
                    storageElementList.size(), FormatUtils.plural(storageElementList.size()));

            Optional<Path> activePath = context.getActivePath();
            if(activePath.isPresent()){
                for (String projectId : storageElementMap.keySet()) {

                    List<StorageElement> storageElements = storageElementMap.get(projectId);
                    ProjectOwned project = context.selectLocalProjectOwned(projectId);

                    logger.info(context.getLogMessage(project, "calculating space for {} element{}"),
                            storageElements.size(),
                            FormatUtils.plural(storageElements.size()));

                    Path companyPath = activePath.get().toAbsolutePath();
                    // The project's folder path is resolved against the absolute active path, so a
                    // relative folder path lands beneath it.
                    Path projectPath = companyPath.resolve(project.getFolderPath()).toAbsolutePath();
                    if (Files.exists(projectPath)) {
                        for (StorageElement storageElement : storageElements) {

                            // stop when the thread is interrupted
                            if (Thread.currentThread().isInterrupted()) {
                                // Returning here skips the completion log for this project, every
                                // remaining project and the closing log line.
                                return;
                            }

                            // The lookup sits outside the try, so an exception from it leaves
                            // process entirely. A null result is passed on to the measurement, and
                            // if that throws, the catch reports the element as not found.
                            BucketElement bucketElement = context.getElementService().selectBucketElementMicro(context.getAccountId(), projectId,
                                    storageElement.getId().getBucketHash(),
                                    storageElement.getId().getBucketElementHash());

                            try {
                                long diskUsage = context.getIOService()
                                        .elementFullDiskUsage(companyPath, project, bucketElement);

                                // Zero or negative usage is stored as null. For example, 0 becomes
                                // null while 4096 stays 4096.
                                storageElement.setDiskUsage(diskUsage > 0 ? diskUsage : null);

                                context.getStorageService().updateLocalStorageElementDiskUsage(context.getAccountId(),
                                        storageElement);

                            } catch (Exception error) {
                                // The element id goes into the error message only when the element
                                // was found.
                                if (bucketElement != null) {
                                    logger.error(context.getLogMessage(project,
                                            bucketElement.getId(),
                                            "error calculating space: {}"), ThrowableUtils.prettyPrint(error));
                                } else {
                                    logger.error(context.getLogMessage(project,
                                            "element not found in the project repository. " +
                                                    "Error calculating space: {}"),
                                            ThrowableUtils.prettyPrint(error));
                                }
                            }
                        }
                        logger.info(context.getLogMessage(project, "space calculation done"));
                    } else {
                        logger.warn(context.getLogMessage(project, "project data path not found '{}'"),
                                projectPath.toString());
                    }
                }
            } else {
                logger.warn(context.getLogMessage("unable to resolve the active path for space calculation"));
            }
        }

        // Written even when nothing was pending; only an interruption return skips it.
        logger.info(context.getLogMessage(""));
    }
}
