/*
 * Runnable that gets a reporter from the path manager's stats reporter provider and has it report
 * statistics.
 */
package app.cache.manager;

import com.velledex.cacheengine.manager.PathManager;
import com.velledex.utilities.exceptions.NotFoundException;

import app.proxy.usage.RequestStatsReporter;
import app.util.text.TextBuilders;

public final class StatsReportTask implements java.lang.Runnable {
    public final PathManager manager;

    public StatsReportTask(PathManager manager) {
        this.manager = manager;
    }

    @java.lang.Override
    public final void run() {
        // Only NotFoundException from the provider is caught and logged. Other exceptions,
        // including a failed cast to RequestStatsReporter, propagate to whatever runs the task.
        try {
            ((RequestStatsReporter) manager.statsReporterProvider.get()).reportStatistics();
        } catch (NotFoundException e) {
            PathManager.LOG.error(TextBuilders.newStringBuilder("No stats reporter, ignoring: ").append(e.getMessage()).toString());
        }
    }
}
