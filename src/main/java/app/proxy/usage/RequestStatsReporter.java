package app.proxy.usage;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.datausage.DataUsageAggregatorIntermediate;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.manager.DormancyController;
import app.cache.manager.ProxyListener;
import app.datausage.model.DomainStatistic;
import app.util.text.TextBuilders;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * RequestStatsReporter class for reporting statistics
 * 
 * The report task fetches the new statistics from the
 * statistics provider once per configurable interval.
 */
public class RequestStatsReporter implements ProxyListener {

	/**
	 * Reporting interval.
	 */
	public final long reportingInterval;

	/**
	 * Statistics provider.
	 */
	public DormancyController statistics;

	/**
	 * Stored future representing the scheduled report task.
	 */
	public ScheduledFuture<?> scheduledReport;

	static {
		new AtomicInteger();
	}

	public static final Logger log = MoboLogger.INSTANCE.getLogger(RequestStatsReporter.class.getSimpleName());

	/** 
	 * Constructor.
	 */
	public RequestStatsReporter() {
		// The interval is read once, at construction, so later config changes do not affect an
		// already scheduled reporter.
		this.reportingInterval = MoboConfigInstance.get()
		            .getGlobal()
		            .getDataUsageReportingInterval();
		// No provider at first; ReportTask does nothing until this is set.
		this.statistics = null;
	}

	

	/**
	 * report request statistics
	 */
	public void reportStatistics() {
		// With ServiceStateTracker as provider, draining empties its map, so entries whose
		// aggregation fails below are not kept for another attempt.
		Map<String, List<DomainStatistic>> newStats = this.statistics.drainRequests();
		log.info(TextBuilders.newStringBuilder("RequestStatistics - Got ").append(newStats.size()).append(" entries").toString());
		if (!newStats.isEmpty()) {
			try {
				DataUsageAggregatorIntermediate.INSTANCE.queueAggregation(newStats);
			} catch (Throwable e) {
				log.error("Error reporting data usage", e);
			}
		}
	}

}
