/*
 * Keeps a company's main data folder in step with its expiration state by renaming it to or from a
 * locked path, and runs only while the configuration is not deleted. When expired, an existing
 * main folder is moved to the locked path, the context is marked locked and ExpiredException is
 * thrown. When not expired, an existing locked folder is moved back and the context is marked
 * unlocked. Both folders present, or neither, raises UnexpectedExpirationConditionException, and a
 * failed move becomes BotProcessorException. Each throw helper always throws, so control never
 * continues past a call to one.
 */
package co.melnoria.plantview.local.components.online.processor;

import co.melnoria.plantview.local.components.online.BotWorkerContext;
import co.melnoria.plantview.local.components.online.exceptions.AlreadyLockedException;
import co.melnoria.plantview.local.components.online.exceptions.BotProcessorException;
import co.melnoria.plantview.local.components.online.exceptions.ExpiredException;
import co.melnoria.plantview.local.components.online.exceptions.UnexpectedExpirationConditionException;

import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpirationProcessor extends NotDeletedProcessorAdapter {

    private static Logger logger = LoggerFactory.getLogger(ExpirationProcessor.class);

    @Override
    public void process(BotWorkerContext context) {

        if (context.isExpired()) {
            logger.warn(context.getLogMessage("is expired"));

            if (context.existsPath()) {

                // Checked before the move because Files.move without options fails when the target
                // already exists.
                if (context.existsLockedPath()) {
                    throwUnexpectedAllPathsExist(context, "main", "locked");
                }

                try {
                    Files.move(context.getPath(), context.getLockedPath());
                } catch (IOException e) {
                    throwLockingStateError(context, "locking", context.getPath().toString(),
                            context.getLockedPath().toString(), e);
                }

                // The lock is logged and recorded on the context before ExpiredException ends this
                // method, so the caller still sees the locked state.
                logger.warn(logLockingStateAction(context, "locked to"));
                context.locked(true);
                throw new ExpiredException();

            } else if (context.existsLockedPath()) {
                // Expired with only the locked folder present means the folder was locked earlier.
                // This is reported separately from the unexpected states.
                throw new AlreadyLockedException("main path already locked to ".concat(context.getLockedPath().toString()));
            } else {
                throwUnexpectedPathsNotFound(context);
            }

        } else {
            // Not expired, yet a locked folder exists, so it is moved back to the main path.
            if (context.existsLockedPath()) {

                if (context.existsPath()) {
                    throwUnexpectedAllPathsExist(context, "locked", "main");
                }

                try {
                    Files.move(context.getLockedPath(), context.getPath());
                } catch (IOException e) {
                    throwLockingStateError(context, "unlocking", context.getLockedPath().toString(),
                            context.getPath().toString(), e);
                }
                // Reached only after a successful move, because the helper throws on failure.
                context.unlocked(true);

                logger.info(logLockingStateAction(context, "unlocked from"));
            } else {
                // Not expired and not locked: only the main folder must exist, and if it does
                // nothing is changed.
                if (!context.existsPath()) {
                    throwUnexpectedPathsNotFound(context);
                }
            }
        }
    }

    /**
     * Builds the log prefix followed by, for example, main path '/data/x' locked to
     * '/data/x.lock'.
     */
    private String logLockingStateAction(BotWorkerContext context, String action) {

        return context.getLogMessage("main path '").concat(context.getPath().toString()).concat("' ").concat(action)
                .concat(" '").concat(context.getLockedPath().toString()).concat("'");
    }

    private void throwLockingStateError(BotWorkerContext context, String action, String first, String second, IOException e) {

        throw new BotProcessorException(context.getLogMessage("error ").concat(action)
                .concat(" folder '").concat(first).concat("' -> '").concat(second).concat("'"), e);
    }

    /**
     * Always throws. first and second only label the wording, while the paths printed are always
     * getPath and then getLockedPath.
     */
    private void throwUnexpectedAllPathsExist(BotWorkerContext context, String first, String second) {

        throw new UnexpectedExpirationConditionException(first.concat(" path '").concat(context.getPath().toString())
                .concat("' exists, even the ").concat(second).concat(" path '").concat(context.getLockedPath().toString()
                        .concat("'")));
    }

    /**
     * Always throws. It is used when neither folder exists, in either expiration state.
     */
    private void throwUnexpectedPathsNotFound(BotWorkerContext context) {

        throw new UnexpectedExpirationConditionException("main path not found '".concat(context.getPath().toString())
                .concat("', neither the locked path '").concat(context.getLockedPath().toString()).concat("'"));
    }
}
