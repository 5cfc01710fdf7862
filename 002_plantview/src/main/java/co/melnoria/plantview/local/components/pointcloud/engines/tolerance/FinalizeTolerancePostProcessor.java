/*
 * Turns the pipeline's outcome into the final response once all processors have run. A thrown
 * error sets code 12 and a message; only a non-ToleranceException is also stored on the response,
 * with its resolved cause logged. When the response reports no error, the indexes of acceptable
 * candidates are collected into it.
 */
package co.melnoria.plantview.local.components.pointcloud.engines.tolerance;

import co.melnoria.components.engines.PostProcessor;
import co.melnoria.components.errors.ThrowableUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post-process tolerance response. Filter only valid positions (and log control).
 *
 */
public class FinalizeTolerancePostProcessor implements PostProcessor<ToleranceContext, ToleranceResponse> {

    protected static final Logger logger = LoggerFactory.getLogger(FinalizeTolerancePostProcessor.class);

    @Override
    public void process(ToleranceContext context, ToleranceResponse response, Throwable error) {

        if (error != null) {
            response.setCode(12);
            // A ToleranceException is logged by message alone, without attaching the throwable to
            // the response.
            if (ThrowableUtils.isInstanceOfCause(error, ToleranceException.class)) {
                response.setMessage(ThrowableUtils.resolveCauseMessageOrPrint(error));
                context.error(logger, response.getMessage());
            } else {
                response.setMessage(ThrowableUtils.resolveCauseMessageOrPrint(error));
                response.setError(error);
                context.error(logger, ThrowableUtils.resolveCause(error));
            }
        }

        // Index collection depends only on the response's own error test, after any code set
        // above.
        if (response.noError()) {
            context.getCandidates()
                    .stream()
                    .filter(c -> c.isStateReady() || c.isVertexNotFound()) // filter only positions without tolerance issue.
                    .forEach(c -> response.add(c.getIndex()));

            // Nothing is logged when no candidate passes.
            if (response.getValidIndexes().size() > 0) {
                context.info(logger, "Valid position(s) found: {}", response.getValidIndexes().size());
            }
        }
    }
}
