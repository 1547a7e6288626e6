/*
 * Takes batches of statistic results, turns each into CSV lines on an in-memory queue and adds
 * their counters to the owning accounts, persisting each touched account once per batch. Results
 * for the reserved non-mobolized account go to that account and to the summarizer. Other results
 * update the normal or sync counters of their own account and, when configuration allows, are kept
 * in a bounded most-recent-first list. recentResults is guarded by its own lock, updateAccounts is
 * synchronized on the collector, and pendingStatLines is a concurrent queue that other threads can
 * drain.
 */
package agent.console;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.manager.statistics.AccountStat;
import com.velledex.common.manager.statistics.ObjectStat;
import com.velledex.common.manager.statistics.PageStat;
import com.velledex.common.manager.statistics.StatKey;
import com.velledex.common.manager.statistics.StatSource;
import com.velledex.common.manager.statistics.Statistic;
import com.velledex.common.manager.statistics.StatisticResult;
import com.velledex.common.manager.statistics.SyncStat;
import com.velledex.manager.servers.ReservedAccount;
import com.velledex.manager.statistics.StatisticsSummarizer;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import agent.accounts.AccountManager;
import app.account.config.AccountHelper;
import app.preferences.Assertions;
import app.preferences.FileLogWriter;
import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * Collects statistic results, updates the account stats and aggregates them.
 */
public class StatisticsCollector
{
    // -------------------------------------------------------------------------

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(StatisticsCollector.class.getName());

    // -------------------------------------------------------------------------

    /**
     * The summarizer for the aggregation
     */
    public final StatisticsSummarizer summarizer;

    /**
     * The list of recent results
     */
    public final LinkedList<StatisticResult> recentResults;

    /**
     * Queued stat lines
     */
    public final Queue<String> pendingStatLines = new ConcurrentLinkedQueue<String>();

    public final FileLogWriter lineFormatter = new FileLogWriter();

    public final AccountManager accountStore;

    // -------------------------------------------------------------------------

    /**
     * Initialize it all
     */
    public StatisticsCollector(AccountManager accountStore, final StatisticsSummarizer summarizer, final LinkedList<StatisticResult> results)
    {
        // The caller's list is kept by reference, so the caller sees every result added here.
        this.accountStore = accountStore;

        // set the summarizer
        this.summarizer = summarizer;

        // set the recent results
        this.recentResults = results;
    }

    // -------------------------------------------------------------------------

    /**
     * Adds the result to the list of recent results.
     */
    public void recordResult(final StatisticResult r)
    {
        // With account stat posting turned off in the global config, the result is neither logged
        // nor kept.
        if (MoboConfigInstance.get().getGlobal().isPostMmcAccountStats())
        {
            logStatistic(r);

            // Locks the list because recordResult is public and unsynchronized, and LinkedList has
            // no locking of its own.
            synchronized (recentResults)
            {
                // drop the oldest if we are too big
                if (recentResults.size() > 1000)
                {
                    // The size check runs before the insert, so the list peaks at 1001 entries: at
                    // 1001 the oldest is dropped to leave 1000, and the new result brings it back
                    // to 1001.
                    recentResults.removeLast();
                }

                // Newest first, so removeLast always drops the oldest result.
                recentResults.addFirst(r);
            }
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Cycles through the array and updates the account in the store.
     */
    public synchronized void updateAccounts(final List<StatisticResult> recordArray)
    {
        // The method is synchronized, so two batches never interleave their account updates within
        // this collector.
        LOG.debug("Adding stat result count: " + recordArray.size());

        // keep a map of all the account that have stats updates.
        // we will update them (persist results) at the end.
        final Map<Integer, Account> accountMap = new HashMap<Integer, Account>();

        // get the non-mobolized account

        Account ma = null;
        try
        {
            // Fetched once for the whole batch; when the store has none, ma stays null and the
            // results for that account are dropped below.
            ma = accountStore.getNonMobolizedAccount();
        }
        catch (NotFoundException e)
        {
            // no non-mobolized account available
        }

        // walk through all the results that came over
        for (final StatisticResult r : recordArray)
        {
            // write line
            queueLine(r);

            // get the uid of the result's account stat
            final Integer uid = r.getStatKey().getAccountStat().getUid();

            // if the uid is missing add to the non-mobolized account
            if (uid.intValue() == ReservedAccount.NON_MOBOLIZED.getUid())
            {
                // Every result, including the ones dropped in this loop, has already been queued
                // as CSV lines by queueLine.
                if (ma != null)
                {
                    // look in the map for the ma
                    Account ma2 = accountMap.get(ma.getUid());

                    // if the map doesn't have it yet, use the one from the store
                    if (ma2 == null)
                    {
                        // Both branches end up with the same object, because the map entry can
                        // only have been put from ma; the map only ensures that the account is
                        // persisted once at the end.
                        ma2 = ma;
                    }

                    // update ma2's stat with r's stat
                    ma2.getStats().updateCounters(r);

                    // put ma2 back into the map
                    accountMap.put(ma2.getUid(), ma2);

                    // aggregate the result
                    aggregate(r);
                }
                else
                {
                    // if ma is null (may not be any non-mobolized) then
                    // just ignore it
                    continue;
                }
            }
            else
            {
                // grab the last source and see if we are a sync stat update.
                final boolean isSync = r.getStatKey().getAccountStat().getStatSource().equals(StatSource.SYNC.toString());

                // save page, objects stats
                if (!isSync || MoboConfigInstance.get().getGlobal().isReportSyncStats())
                {
                    // Sync results are kept in recentResults only when sync reporting is enabled;
                    // non-mobolized results never reach it, and recordResult applies its own
                    // config check as well.
                    recordResult(r);
                }

                try
                {
                    // get the account in the map specified in the stat record if it exists
                    Account a = accountMap.get(uid);

                    // if it doesn't exist in the map then get it from the store
                    if (a == null)
                    {
                        // The map is checked first so that several results for one uid add to the
                        // same Account object instead of to separate copies loaded from the store.
                        a = AccountHelper.getAccountByUid(accountStore, uid);
                    }

                    // update the stat to the account. if its a sync thenb update the sync stats
                    // otherwise update the normal stats
                    if (isSync)
                    {
                        // Sync sources update a separate counter set, so sync and non-sync
                        // activity for an account stay apart.
                        a.getStatsSync().updateCounters(r);
                    }
                    else
                    {
                        a.getStats().updateCounters(r);
                    }

                    // put the account into the map.
                    accountMap.put(a.getUid(), a);

                }
                catch (NotFoundException e)
                {
                    // A missing account is logged and its result skipped; the CSV lines for that
                    // result are already queued.
                    LOG.error("Account not found for stat: uid=" + r.getStatKey().getAccountStat().getUid() + " stat=" + r.getStatKey().getClass().getSimpleName());
                }
            }
        }

        // walk the map and update each account
        for (final Account a : accountMap.values())
        {
            try
            {
                // Each account is written once with all the counters from this batch; a failure is
                // logged and the remaining accounts are still written.
                accountStore.updateObject(a);
            }
            catch (final Throwable e)
            {
                LOG.error("Error updating account stats", e);
            }
        }
    }

    // -------------------------------------------------------------------------

    public void logStatistic(StatisticResult result)
    {
        // Nothing is logged unless Assertions.DEBUG is set, and every line goes out at trace
        // level.
        if (Assertions.DEBUG)
        {
            for (Statistic s : result.getStatisticList())
            {

                // Page and object keys log the URL plus every account-stat field; sync keys log
                // only the online flag; other key types go straight to the value lines.
                if (s.getStatKey() instanceof PageStat)
                {
                    String link = ((PageStat) s.getStatKey()).getUrl();

                    String logLine = "   Page: " + link;

                    if (s.getStatKey().getAccountStat() != null)
                    {
                        logLine = logLine + ", online: " + s.getStatKey().getAccountStat().getIsAccountOnline() + ", usedCache: "
                                + s.getStatKey().getAccountStat().getUsedCache() + ", appType: "
                                + s.getStatKey().getAccountStat().getAppType() + ", user: "
                                + s.getStatKey().getAccountStat().getUser() + ", readCacheMode: "
                                + s.getStatKey().getAccountStat().getReadCacheMode() + ", statSource: "
                                + s.getStatKey().getAccountStat().getStatSource() + ", statSourceVersion: "
                                + s.getStatKey().getAccountStat().getStatSourceVersion();
                    }
                    else
                    {
                        logLine = logLine + ", no account found";
                    }


                    LOG.trace(logLine);
                }
                else if (s.getStatKey() instanceof ObjectStat)
                {
                    String url = ((ObjectStat) s.getStatKey()).getUrl();
                    String logLine = "   Object: " + url;

                    if (s.getStatKey().getAccountStat() != null)
                    {
                        logLine = logLine + ", online: "
                                + s.getStatKey().getAccountStat().getIsAccountOnline()
                                + ", usedCache: "
                                + s.getStatKey().getAccountStat().getUsedCache()
                                + ", appType: "
                                + s.getStatKey().getAccountStat().getAppType()
                                + ", user: "
                                + s.getStatKey().getAccountStat().getUser()
                                + ", readCacheMode: "
                                + s.getStatKey().getAccountStat().getReadCacheMode()
                                + ", statSource: "
                                + s.getStatKey().getAccountStat().getStatSource()
                                + ", statSourceVersion: "
                                + s.getStatKey().getAccountStat().getStatSourceVersion();
                    }
                    else
                    {
                        logLine = logLine + ", no account found";
                    }

                    LOG.trace(logLine);
                }
                else if (s.getStatKey() instanceof SyncStat)
                {
                    String link = ((SyncStat) s.getStatKey()).getUrl();

                    String logLine = "   Synced Page: " + link;

                    if (s.getStatKey().getAccountStat() != null)
                    {
                        logLine = logLine + ", online: " + s.getStatKey().getAccountStat().getIsAccountOnline();
                    }
                    else
                    {
                        logLine = logLine + ", no account found";
                    }

                    LOG.trace(logLine);
                }

                // Each statistic's values are logged as name=value pairs, whatever the key type.
                for (String key : s.getStatValueMap().keySet())
                {
                    String value = s.getStatValueMap().get(key);

                    String logLine = "      statName: " + key + "=" + value;

                    LOG.trace(logLine);
                }
            }
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Queues a CSV line for each statistic of the result
     */
    public final void queueLine(final StatisticResult r)
    {
        final StatKey k = r.getStatKey();

        // Sync keys produce no CSV lines at all, while every other key gives one line per
        // statistic.
        if (!(k instanceof SyncStat))
        {
            // grab the stat key and the account stat
            final AccountStat as = k.getAccountStat();

            // go through all the stats
            for (Statistic s : r.getStatisticList())
            {
                // The timestamp is taken per statistic at queue time, not from the statistic
                // itself. Each line has the 14 columns numbered at the right; URL and user are
                // form-escaped, so commas and quotes cannot split those quoted columns, and a null
                // user becomes an empty string.
                final Timestamp t = new Timestamp(System.currentTimeMillis());

                // hold the line
                final String line = t.toString() + ","       //  1
                        + k.getClass().getSimpleName() + "," //  2
                        + as.getUid() + "," //  3
                        + "\"" + UrlEscapers.urlFormParameterEscaper().escape(k.getUrl()) + "\"," //  4
                        + "\"" + UrlEscapers.urlFormParameterEscaper().escape(Strings.nullToEmpty(as.getUser())) + "\"," //  5
                        + as.getIsAccountOnline() + "," //  6
                        + as.getUsedCache() + "," //  7
                        + as.getAppType() + "," //  8
                        + as.getReadCacheMode() + "," //  9
                        + as.getStatSource() + "," // 10
                        + as.getStatSourceVersion() + "," // 11
                        + s.getStartTimeMillis() + "," // 12
                        + s.getEndTimeMillis() + "," // 13
                        + "\"" + s.getStatValueMap() + "\""; // 14

                // queue the line
                pendingStatLines.add(line);
            }
        }
    }

    // -------------------------------------------------------------------------

    public final void aggregate(final StatisticResult r)
    {
        // Logs the result before passing it to the summarizer; updateAccounts calls this only for
        // non-mobolized results.
        logStatistic(r);

        // pass it to the summarizer
        summarizer.aggregate(r);
    }

    // ========================================================================

} // StatisticsCollector class
