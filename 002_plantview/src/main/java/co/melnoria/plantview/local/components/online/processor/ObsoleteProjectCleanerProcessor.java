/*
 * Deletes each entry directly under the active path whose name matches no project's folder path,
 * and runs only while the configuration is not deleted. Project folder paths are gathered into a
 * set, the directory is listed once, and each unmatched entry is removed through the IO service. A
 * failed listing aborts with BotProcessorException, while a failed deletion is logged and the next
 * entry is tried. Without an active path nothing happens.
 */
package co.melnoria.plantview.local.components.online.processor;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.online.BotWorkerContext;
import co.melnoria.plantview.local.components.online.exceptions.BotProcessorException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObsoleteProjectCleanerProcessor extends NotDeletedProcessorAdapter{

    private static Logger logger = LoggerFactory.getLogger(ObsoleteProjectCleanerProcessor.class);

    @Override
    public void process(BotWorkerContext context) {
        // Entries are compared by file name alone. For example, entry 'p1' is kept only when some
        // project's folder path is exactly 'p1'.
        Set<String> projectFolders = context.getProjects().stream()
                .map(projectMerged -> projectMerged.getProject().getFolderPath())
                .collect(Collectors.toSet());

        Optional<Path> mainPath = context.getActivePath();
        if(mainPath.isPresent()){
            checkAndClean(context, projectFolders, mainPath.get());
        }
    }

    private void checkAndClean(BotWorkerContext context, Set<String> availablePaths, Path sourcePath){
        List<Path> projectPaths = null;

        // Try-with-resources closes the directory stream that Files.list holds open.
        try (Stream<Path> pathStream = Files.list(sourcePath)) {
            projectPaths = pathStream
                    .collect(Collectors.toList());
        } catch (IOException x) {
            throw new BotProcessorException("error listing obsolete project folders on '".concat(sourcePath.toString())
                    .concat("'"), x);
        }

        for (Path path : projectPaths) {
            // Files.list returns files as well as folders, so an unmatched regular file is deleted
            // too.
            if (!availablePaths.contains(path.getFileName().toString())) {
                try {
                    boolean deleted = context.getIOService().deletePath(path);
                    // A false result from deletePath is not logged.
                    if(deleted) {
                        logger.info(context.getLogMessage("'{}' deleted"), path.toAbsolutePath().toString());
                    }
                } catch (IOException e) {
                    logger.error(context.getLogMessage("Error while deleting '{}': {}"), path.toAbsolutePath().toString(),
                            ThrowableUtils.resolveCauseMessage(e));
                }
            }
        }
    }
}
