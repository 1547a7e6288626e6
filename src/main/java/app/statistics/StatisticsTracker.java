package app.statistics;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.manager.statistics.AccountStat;
import com.velledex.common.manager.statistics.StatKey;
import com.velledex.common.manager.statistics.Statistic;
import com.velledex.common.manager.statistics.StatisticResult;
import com.velledex.common.manager.statistics.SyncStat;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Tracks statistics in static maps shared by every instance; each access to a map takes that map's
 * own lock.
 */
public abstract class StatisticsTracker {

	public static final Logger logger = MoboLogger.INSTANCE.getLogger(StatisticsTracker.class.getSimpleName());
	public static final Map<String, Statistic> activeStatistics = new HashMap<String, Statistic>();
	/**
	 * Not final, so code that reassigns it would leave threads locking different objects.
	 */
	public static Map<String, StatisticResult> completedResults = new HashMap<String, StatisticResult>();
	
	/**
	 * Drain the current results and return them to the caller.
	 * The results are copied and the shared map is cleared while
	 * holding its lock.
	 */
	public Map<String, StatisticResult> drainResults() {
		Map<String, StatisticResult> copy = new HashMap<String, StatisticResult>();
		synchronized(completedResults) {
			// Entries are copied and the map cleared under one lock, so a result is returned by
			// exactly one drain.
			for (String key : completedResults.keySet()) {
				copy.put(key, completedResults.get(key));
			}
			completedResults.clear();
		}
		return copy;
	}

	/**
	 * Build an account stat for the given account. Optional values are
	 * only applied when they are not null.
	 */
	public AccountStat buildAccountStat(Account account, Boolean online, Boolean cached, String cacheMode, String statsSource, String appVersion, ConnectionType connType) {
		AccountStat accountStats = new AccountStat(account.getUid(), account.getUrl(), connType);
		// Set the optional stats
		try {
			// App type is optional; when the account has none, the stat is built without it.
			accountStats.setAppType(account.getAppType());
		} catch (NotFoundException e) {
			// Ignore
		}
		accountStats.setUser(account.getUser());
		if (online != null) {
			accountStats.setIsAccountOnline(online);
		}
		if (cached != null) {
			accountStats.setUsedCache(cached);
		}
		if (cacheMode != null) {
			accountStats.setReadCacheMode(cacheMode);
		}
		if (statsSource != null) {
			accountStats.setStatSource(statsSource);
		}
		if (appVersion != null) {
			accountStats.setStatSourceVersion(appVersion);
		}
		return accountStats;
	}

	/**
	 * Once an operation completes, we can end and store the stat.
	 * 
	 * @param statKey
	 *            - the stat key for the stat we're ending.
	 * @param state
	 *            - the ending state
	 * @param description
	 *            - description of the end state
	 */
	public void endStatistic(StatKey statKey, String state, String description, AccountStat accountStats, Long duration) {
		Map<String, String> stats = new HashMap<String, String>();
		stats.put(state, description);
		Statistic statistic;
		logger.trace("endStatistic for new key: " + statKey.getTransientKey());
		// The lookup is locked separately from the later work, so end() and setStatValueMap() run
		// without holding the lock.
		synchronized (activeStatistics) {
			statistic = activeStatistics.get(statKey.getTransientKey());
		}

		if (statistic != null) {

			statistic.end(duration);
			statistic.setStatValueMap(stats);

			synchronized (activeStatistics) {
				// If our key is for an overall sync then keep the statistic
				// around.
				if (!(statKey instanceof SyncStat)) {
					activeStatistics.remove(statKey.getTransientKey());
				}
			}

			synchronized (completedResults) {
				StatKey persistentStatKey = statistic.getStatKey();
				// Results are grouped by the persistent key of the stored statistic, not by the
				// transient key passed in.
				StatisticResult result = completedResults.get(persistentStatKey.getPersistentKey());
				if (result == null) {
					result = new StatisticResult();
					result.setStatKey(persistentStatKey);
					completedResults.put(persistentStatKey.getPersistentKey(), result);
				} else {
					// Putting back the same result object leaves the map unchanged.
					if (statKey instanceof SyncStat) {
						completedResults.put(persistentStatKey.getPersistentKey(), result);
					}
				}
				// The check runs before the add, so the list can reach 22 entries: at 21 one is
				// dropped, then one is added.
				if (result.getStatisticList().size() > 20) {
					result.getStatisticList().removeLast();
				}
				// Newest first, so removeLast drops the oldest entry.
				result.getStatisticList().addFirst(statistic);
			}
		} else {
			logger.error("endStatistic for key: " + statKey.getTransientKey() + ", was never started.");
		}
	}

	/**
	 * Begin tracking a statistic. Track by key.
	 */
	public void startStatistic(StatKey statKey) {
		synchronized (activeStatistics) {
			Statistic statistic = activeStatistics.get(statKey.getTransientKey());
			// A second start for an active key keeps the first start time instead of restarting
			// it.
			if (statistic == null) {
				statistic = new Statistic();
				statistic.setStatKey(statKey);
				statistic.begin();
				activeStatistics.put(statKey.getTransientKey(), statistic);
				logger.trace("startStatistic for new key: " + statKey.getTransientKey());
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("startStatistic already called ignoring for key: " + statKey.getTransientKey());
				}
			}
		}
	}
}
