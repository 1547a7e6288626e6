/*
 * Folds a list of DomainStatistic records for one domain into three maps of AggregatedStatistic.
 * Each call to aggregate skips records whose domain differs from the configured one. It routes
 * records that have a start date into timedKeyedStats and the rest into keyedStats, both keyed by
 * RequestAggregateKey. When perSource is on, undated secure records are also added to
 * perSourceStats under a DomainAggregateKey. Each map is locked on itself during its get,
 * accumulate and put, so concurrent aggregate calls do not lose increments on a shared bucket.
 */
package app.usage.aggregate.model;

import com.velledex.utilities.logging.MoboLogger;

import app.datausage.model.DomainStatistic;
import app.util.text.TextBuilders;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class StatAggregator {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(StatAggregator.class.getName());

    /**
     * Maps stay populated across calls, so repeated aggregate calls keep adding to the same
     * buckets.
     */
    public final Map<RequestAggregateKey, AggregatedStatistic> keyedStats = new HashMap<>();
    public final Map<DomainAggregateKey, AggregatedStatistic> perSourceStats = new HashMap<>();
    public final Map<RequestAggregateKey, AggregatedStatistic> timedKeyedStats = new HashMap<>();

    /**
     * the domain for which this aggregator is running
     */
    public final String domain;
    /**
     * if stats by each source / account id should be extracted
     */
    public final boolean perSource;

    public StatAggregator(String domain, boolean perSource) {
        this.domain = domain;
        this.perSource = perSource;
    }

    /**
     * Returns the input size, skipped records included. For example, 10 records with 2 from
     * another domain returns 10 while aggregating 8. A null statistic domain throws
     * NullPointerException.
     */
    public int aggregate(List<DomainStatistic> currentIntermediateStats) {
        for (final DomainStatistic statistic : currentIntermediateStats) {

            // If the configured domain is null, every record is skipped, because equals(null)
            // returns false.
            if (!statistic.domain.equals(domain)) {
                LOG.info(TextBuilders.newStringBuilder("Invalid stat: expected domain=")
                            .append(domain)
                            .append(" stat domain=")
                            .append(statistic.domain)
                            .toString());
                continue;
            }

            // stats carrying a start date are aggregated separately from the rest
            if (statistic.startDate != null) {

                final RequestAggregateKey requestAggregateKey = new RequestAggregateKey(statistic);
                synchronized (this.timedKeyedStats) {
                    AggregatedStatistic aggregatedStatistic;
                    // The lock spans the lookup, creation, accumulate and put. Without it, two
                    // threads could each create a fresh bucket for the same key and one set of
                    // totals would be lost.
                    aggregatedStatistic = this.timedKeyedStats.get(requestAggregateKey);
                    if (aggregatedStatistic == null) {
                        aggregatedStatistic = new AggregatedStatistic();
                    }
                    
                    aggregatedStatistic.accumulate(statistic);
                    // For an existing bucket this put just stores the same instance again.
                    this.timedKeyedStats.put(requestAggregateKey, aggregatedStatistic);
                }
            } else {
                final RequestAggregateKey requestAggregateKey = new RequestAggregateKey(statistic);
                synchronized (this.keyedStats) {
                    AggregatedStatistic aggregatedStatistic;
                    aggregatedStatistic = this.keyedStats.get(requestAggregateKey);
                    if (aggregatedStatistic == null) {
                        aggregatedStatistic = new AggregatedStatistic();
                    }
                    
                    aggregatedStatistic.accumulate(statistic);
                    this.keyedStats.put(requestAggregateKey, aggregatedStatistic);
                }

                if (perSource) {

                    // Only secure, undated records reach the per-source map. Building
                    // DomainAggregateKey requires a non-null resource.
                    if (statistic.isSecure) {

                        final DomainAggregateKey domainAggregateKey = new DomainAggregateKey(statistic);
                        synchronized (this.perSourceStats) {
                            AggregatedStatistic domainAllStat = this.perSourceStats.get(domainAggregateKey);
                            if (domainAllStat == null) {
                                domainAllStat = new AggregatedStatistic();
                            }
                            
                            domainAllStat.accumulate(statistic);
                            this.perSourceStats.put(domainAggregateKey, domainAllStat);
                        }
                    }
                }
            }
        }

        return currentIntermediateStats.size();
    }

}
