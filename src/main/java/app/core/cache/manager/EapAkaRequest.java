package app.core.cache.manager;

import com.velledex.utilities.logging.MoboLogger;

import agent.console.PostLogScheduler;
import android.content.Context;
import app.cache.config.ConnectionDetailsManager;
import app.datausage.model.DomainStatistic;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.usage.aggregate.AggregateSink;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The visitor that MmcServiceController binds to the intermediate aggregator: it sees each batch of
 * raw per-domain statistics before they are aggregated and logs what the batch holds for the
 * current connection.
 */
public class EapAkaRequest implements AggregateSink {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(EapAkaRequest.class.getSimpleName());

    public final ConnectionDetailsManager connectionDetails;
    public final PostLogScheduler postLogScheduler;
    public final Context context;
    public final PreferenceService preferences;
    public final NetworkPolicy networkPolicy;

    public EapAkaRequest(ConnectionDetailsManager connectionDetails, PostLogScheduler postLogScheduler, Context context,
                         PreferenceService preferences, NetworkPolicy networkPolicy) {
        this.connectionDetails = connectionDetails;
        this.postLogScheduler = postLogScheduler;
        this.context = context;
        this.preferences = preferences;
        this.networkPolicy = networkPolicy;
    }

    public void visit(Map<String, List<DomainStatistic>> statsByDomain) {
        if (!LOG.isDebugEnabled()) {
            return;
        }
        int records = 0;
        for (List<DomainStatistic> stats : statsByDomain.values()) {
            records += stats.size();
        }
        LOG.debug("Aggregating {} records for {} domains, connection={}", records, statsByDomain.size(),
                connectionDetails == null ? null : connectionDetails.getConnectionType());
    }
}
