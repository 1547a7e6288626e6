/*
 * A request event listener that also hands back accumulated statistic results, keyed by string.
 */
package app.cache.stats;

import com.velledex.common.manager.statistics.StatisticResult;

import app.cache.handler.RequestEventListener;

import java.util.Map;

public interface CacheStatsProvider extends RequestEventListener
{
	Map<String, StatisticResult> drainResults();
}
