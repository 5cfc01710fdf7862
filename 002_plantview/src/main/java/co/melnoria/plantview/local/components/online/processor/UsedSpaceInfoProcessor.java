/*
 * Logs how much local storage is used and how much remains, and runs only while the configuration
 * is not deleted. While the max-space limit is active, both percentages are measured against that
 * limit. Otherwise total and free space come from the root space info, and when that info is
 * invalid only the used amount is logged.
 */
package co.melnoria.plantview.local.components.online.processor;

import co.melnoria.components.online.RootSpaceInfo;
import co.melnoria.components.string.FormatUtils;
import co.melnoria.plantview.local.components.online.BotWorkerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsedSpaceInfoProcessor extends NotDeletedProcessorAdapter{

    private static Logger logger = LoggerFactory.getLogger(UsedSpaceInfoProcessor.class);

    @Override
    public void process(BotWorkerContext context) {

        long usedSpace = context.selectLocalStorageUsedSpace();
        long maxSpace = context.getMaxSpaceInBytes();
        // For example, a 10 GB limit with 4 GB used leaves 6 GB.
        long remainingSpace = maxSpace - usedSpace;

        if (context.notMaxSpaceActive()) {
            RootSpaceInfo rootSpaceInfo = context.resolveRootSpaceInfo();
            if(!rootSpaceInfo.isValid()){
                logger.warn(context.getLogMessage("unable to find the active data path for detailed space information"));
                logger.info(context.getLogMessage("disk usage {}"), FormatUtils.bytesToSize(usedSpace));
                return;
            }
            maxSpace = rootSpaceInfo.getTotalSpace();
            // The volume's free space replaces the limit's remainder, so used plus remaining need
            // not add up to maxSpace.
            remainingSpace = rootSpaceInfo.getFreeSpace();
        }

        logger.info(context.getLogMessage("disk usage {} {}, remaining {} {}"),

                FormatUtils.bytesToSize(usedSpace),
                FormatUtils.formatPercentage(maxSpace, usedSpace, 2),

                remainingSpace <= 0 ? "0B" : FormatUtils.bytesToSize(remainingSpace),
                remainingSpace <= 0  ? "" : FormatUtils.formatPercentage(maxSpace, remainingSpace, 2)
        );
    }
}
