/*
 * Builds the tolerance engine by registering its steps on the adapter's lists: a start logger, the
 * validation processor and a report logger, plus the post-processor that turns the outcome into
 * valid indexes.
 */
package co.melnoria.plantview.local.components.pointcloud.engines.tolerance;

import co.melnoria.components.engines.EngineAdapter;

/**
 * Check neighbour positions by tolerance. Local scans.
 *
 */
public class ToleranceEngine extends EngineAdapter<ToleranceContext, ToleranceResponse> {

    public ToleranceEngine() {
        processors.add(new StartToleranceProcessor());
        processors.add(new ToleranceValitationProcessor());
        processors.add(new ToleranceReportProcessor());

        // The finalizer is a post-processor and receives any error thrown by the steps above.
        postProcessors.add(new FinalizeTolerancePostProcessor());
    }
}
