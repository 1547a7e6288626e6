/*
 * Builds a plain-text statistics report as a list of strings. It covers cached domains, all
 * network domains, and (when the proxy is ready) network traffic per app. buildStatsReport first
 * collects AcctDomain entries: the non-mobolized account plus the superclass collectors. It then
 * merges database SessionStats rows and the in-memory aggregated statistics into one entry per
 * stat source. Each list is sorted in reverse order and rendered as numbered text blocks. The
 * header blocks are each inserted at index 0, so the one inserted last prints first. The returned
 * list is the superclass's reportLines, which every call clears and refills.
 */
package app.di;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.MelvinorPreference;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import app.util.text.TextBuilders;
import app.client.MailStore;
import app.client.MessageTable;
import app.client.ResourceStatisticReader;
import app.client.SchemaTable;
import app.client.Sync;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.DomainTotalStatisticDao;
import usage.stats.SessionStats;
import app.chart.StatsRequest;
import app.proxy.ApnProxyHelper;
import app.proxy.WifiProxyHelper;
import app.network.captiveprobe.ProxyServer;
import app.cache.resources.SetupWizardStrings;
import app.agent.CacheStore;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.usage.aggregate.model.AggregatedStatistic;
import app.usage.aggregate.model.RequestAggregateKey;
import app.preferences.PreferenceService;
import app.preferences.StringUtils;
import app.cache.files.ReaderOpener;

/**
 * Adds no fields of its own. It relies on state inherited from StatsRequest: accountSource,
 * daltaVelSource, fileStore, reportLines, preferences and cacheStore. It also uses the inherited
 * collector methods called from buildStatsReport.
 */
public class CacheStatsReport extends StatsRequest {

    /**
     * Passes every dependency unchanged to StatsRequest. Nothing is stored or checked here.
     */
    public CacheStatsReport(MailStore archiveStore, MailStore messageStore, MessageTable messageTable, ResourceStatisticReader reader2, Sync sync, SchemaTable schemaTable, PreferencesManager preferencesManager, AccountManager accountManager, ReaderOpener readerOpener, PreferenceService preferenceService, Context context, CacheStore cacheStore) {
        super(archiveStore, messageStore, messageTable, reader2, sync, schemaTable, preferencesManager, accountManager, readerOpener, preferenceService, context, cacheStore);
    }

    /**
     * context supplies the localized speed labels, the package version and the phone status.
     * proxyServer decides whether the per-app section is appended. logger records failures that
     * are caught so that the rest of the report can still be built.
     */
    public List<String> buildStatsReport(Context context, ProxyServer proxyServer, Logger logger) {
        // acctStats holds the cached-domain entries and is printed under "Cached Domains".
        // daltaVel holds network entries per domain for "All Domains". appDaltaVel holds one entry
        // per stat source for "Cached Domains by App".
        ArrayList<AcctDomain> acctStats = new ArrayList<AcctDomain>();
        ArrayList<AcctDomain> daltaVel = new ArrayList<AcctDomain>();
        ArrayList<AcctDomain> appDaltaVel = new ArrayList<AcctDomain>();
        Account account;
        StringBuilder datablock = new StringBuilder();
        AcctDomain acctDomain;
        HashMap<String, AcctDomain> acctMap;
        // Recomputed for each printed cached-domain entry. It holds a whole-number percentage of
        // bytes served from cache.
        long cachePercent = 0;
        int cdCount = 0; // Cached Domains count
        // These totals are summed over the printed cached-domain entries only, because skipped
        // entries contribute nothing. The last four (original length, compressed length, throttled
        // requests, video savings) keep growing during the All Domains loop as well.
        long totBytesCached = 0;
        long totBytesFromCache = 0;
        long totFilesCached = 0;
        long totObjectsCached = 0;
        long totRequestsFromCache = 0;
        long totRequestsCachable = 0;
        long totOriginalLength = 0;
        long totCompressedLength = 0;
        long totRequestsThrottled = 0;
        long totVideoSavings = 0;

        {
            // Get the AcctDomain data object for the non-mobolized traffic.
            if (accountSource != null) {
                try {
                    // Skipped entirely when accountSource is null. Any Throwable, including one
                    // from a null account or null stats, is only logged. The entry is then left
                    // out and the report continues.
                    account = accountSource.getNonMobolizedAccount();
                    acctDomain = new AcctDomain();
                    // The type string is printed directly before the URL. "(a) " marks this
                    // account entry, and "(d) " marks entries built from stat sources further
                    // down.
                    acctDomain.setType("(a) ");
                    acctDomain.setUrl("NON_MOBOLIZED");
                    acctDomain.setBytesCache(account.getStats().getBytesCache());
                    acctDomain.setBytes(account.getStats().getBytes());
                    acctStats.add(acctDomain);
                } catch (Throwable t) {
                    logger.warn("Error getting non-mobolized account", t);
                }
            }

            // Gather the account statistics data, and add as AcctDomain objects to the acctStats ArrayList.
            collectAccountDomains(acctStats);

            // Make a hash map based on the domain type objects, to be used in the next section to 
            // combine the bytes transferred data into the same AcctDomain objects.
            acctMap = new HashMap<String, AcctDomain>();
            // A HashMap keeps one value per key. If two entries share a domain, the later one
            // replaces the earlier in acctMap, and only that later object is reachable through the
            // map.
            for (AcctDomain eachAcctDomain : acctStats) {
                acctMap.put(eachAcctDomain.getDomain(), eachAcctDomain);
            }

            // Gather byte counts for each domain
            collectDomainStatistics(daltaVel, acctMap);
        }

        // Starts as an empty list, so a SQLException from openDatabase or getAll leaves nothing to
        // merge. The report then has no database contribution in appDaltaVel.
        List<SessionStats> stats = new ArrayList<SessionStats>();
        // The database is opened before getAll, and checkDatabase runs in finally even when getAll
        // throws. Only SQLException is caught here. Any other exception, such as a failed cast of
        // daltaVelSource, leaves this method.
        try {
            ((BaseDao) daltaVelSource).openDatabase();
            try {
                stats = ((DomainTotalStatisticDao) daltaVelSource).getAll();
            } finally {
                ((BaseDao) daltaVelSource).checkDatabase();
            }
        } catch (SQLException e) {
            logger.error("Gathering stats for DomainStatisticDataSource", e);
        }
        // Rows with a null statSource are ignored and never create an entry.
        for (SessionStats netstat : stats) {
            if (netstat.statSource != null) {
                // A result of -1 means no entry for this stat source exists yet. Otherwise the
                // existing entry is reused, so all rows for one source add into a single
                // AcctDomain.
                int index = indexOfStatSource(netstat.statSource, appDaltaVel);
                AcctDomain statSource = null;
                boolean statSourceAdd = false;
                // An index of -1 means no entry yet for this stat source. A new entry is created
                // and appended only after all its counters are added, so each source appears once
                // in appDaltaVel.
                if (index == -1) {
                    statSource = new AcctDomain();
                    statSource.setType("(d) ");
                    statSourceAdd = true;
                } else {
                    statSource = appDaltaVel.get(index);
                }
                // The connection type picks which pair of bucket counters receives the row. Any
                // value other than WIFI, CELLULAR or ROAMING, including null, falls into Other.
                // Example: a WIFI row with bytesInTotal 1000 and bytesInFromCache 300 adds 1000 to
                // wifi and 300 to wifi-cache. The same 1000 is also added to bytesInTotal below.
                if (netstat.connectionType == ConnectionType.WIFI) {
                    statSource.incrementBytesInWifi(netstat.bytesInTotal);
                    statSource.incrementBytesInWifiCache(netstat.bytesInFromCache);
                } else if (netstat.connectionType == ConnectionType.CELLULAR) {
                    statSource.incrementBytesInCellular(netstat.bytesInTotal);
                    statSource.incrementBytesInCellularCache(netstat.bytesInFromCache);
                } else if (netstat.connectionType == ConnectionType.ROAMING) {
                    statSource.incrementBytesInRoaming(netstat.bytesInTotal);
                    statSource.incrementBytesInRoamingCache(netstat.bytesInFromCache);
                } else {
                    statSource.incrementBytesInOther(netstat.bytesInTotal);
                    statSource.incrementBytesInOtherCache(netstat.bytesInFromCache);
                }
                // Set again on every row. When several rows share a stat source, the name from the
                // last row processed is the one printed.
                statSource.setStatSource(netstat.statSource);
                statSource.setStatSourceName(netstat.statSourceName);
                statSource.incrementBytesInCachable(netstat.bytesInCachable);
                statSource.incrementBytesOutCachable(netstat.bytesOutCachable);
                statSource.incrementBytesOutFromCache(netstat.bytesOutFromCache);
                statSource.incrementBytesInFromCache(netstat.bytesInFromCache);
                statSource.incrementBytesInTotal(netstat.bytesInTotal);
                statSource.incrementBytesOutTotal(netstat.bytesOutTotal);
                // Each row's inbound total goes to exactly one of SSL or non-SSL. For this pass,
                // SSL plus non-SSL therefore equals the bytesInTotal added.
                if (netstat.tunnelled) {
                    statSource.incrementBytesSSL(netstat.bytesInTotal);
                } else {
                    statSource.incrementBytesNonSSL(netstat.bytesInTotal);
                }
                statSource.incrementRequests(netstat.requestsTotal);
                statSource.incrementRequestsFromCache(netstat.requestsServedFromCache);
                statSource.incrementRequestsCachable(netstat.requestsCachable);
                statSource.incrementBytesInFromNetworkChunkedProcessed(netstat.bytesInFromNetworkChunkedProcessed);
                statSource.incrementResponsesChunkedProcessed(netstat.responsesChunkedProcessed);

                statSource.incrementOriginalContentLengthFromNetwork(netstat.originalContentLengthFromNetwork);
                statSource.incrementCompressedContentLengthFromNetwork(netstat.compressedContentLengthFromNetwork);
                statSource.incrementCompressedRequestsTotal(netstat.compressedRequestsTotal);
                statSource.incrementForwardedRequestsTotal(netstat.forwardedRequestsTotal);
                statSource.incrementCompressedRequestsLargerThanOriginal(netstat.compressedRequestsLargerThanOriginal);

                statSource.incrementRequestsThrottled(netstat.requestsThrottled);
                statSource.incrementVideoSavings(netstat.videoSavings);

                // Appended only after all counters are added. This keeps one entry per stat
                // source.
                if (statSourceAdd) {
                    appDaltaVel.add(statSource);
                }
            }
        }

        // Read from the shared DataUsageIntermediateStorage singleton. These are the aggregated
        // statistics that are held in memory rather than read from the database.
        Map<RequestAggregateKey, List<AggregatedStatistic>> aggregated = DataUsageIntermediateStorage.INSTANCE
                .getDomainAggregatedStats();
        // The aggregated stats are merged into the same appDaltaVel entries as the database
        // rows. A source seen in both gets the sums of both passes.
        for (RequestAggregateKey netstat : aggregated.keySet()) {
            // Keys with a null statSource are skipped, as in the database pass.
            if (netstat.statSource != null) {
                int index = indexOfStatSource(netstat.statSource, appDaltaVel);
                AcctDomain statSource = null;
                boolean statSourceAdd = false;
                if (index == -1) {
                    statSource = new AcctDomain();
                    statSource.setType("(d) ");
                    statSourceAdd = true;
                } else {
                    statSource = appDaltaVel.get(index);
                }

                statSource.setStatSource(netstat.statSource);
                statSource.setStatSourceName(netstat.statSourceName);
                // The referer domain is set only in this pass. Database rows never change it.
                statSource.setRefererDomain(netstat.refererDomain);

                // Every AggregatedStatistic in the key's list is added into the same entry. A key
                // whose list is empty still creates an entry with no added counts, because the
                // entry is appended after the loop either way.
                for (AggregatedStatistic byteStats : aggregated.get(netstat)) {
                    // Inbound total is taken as bytesSent plus bytesReceived. Example: 200 sent
                    // and 800 received adds 1000 to bytesInTotal.
                    statSource.incrementBytesInTotal(byteStats.bytesSent + byteStats.bytesReceived);
                    statSource.incrementBytesOutTotal(byteStats.setupTime + byteStats.responseTime);
                    statSource.incrementRequests(byteStats.requestCount);
                    statSource.incrementRequestsFromCache(byteStats.nonZeroCount);

                    statSource.incrementOriginalContentLengthFromNetwork(byteStats.maxTransferTime);
                    statSource.incrementCompressedContentLengthFromNetwork(byteStats.sumTransferTime);
                    statSource.incrementCompressedRequestsTotal(byteStats.cacheHitCount);
                    statSource.incrementForwardedRequestsTotal(byteStats.tunnelCount);
                    statSource.incrementCompressedRequestsLargerThanOriginal(byteStats.slowCount);

                    statSource.incrementRequestsThrottled(byteStats.retryCount);
                    statSource.incrementVideoSavings(byteStats.signalSum);

                    // Same bucket choice as the database pass. With the 200/800 example, the
                    // chosen connection bucket gains 1000 and its cache counter gains 800
                    // (bytesReceived).
                    if (netstat.connectionType == ConnectionType.WIFI) {
                        statSource.incrementBytesInWifi(byteStats.bytesSent + byteStats.bytesReceived);
                        statSource.incrementBytesInWifiCache(byteStats.bytesReceived);
                    } else if (netstat.connectionType == ConnectionType.CELLULAR) {
                        statSource.incrementBytesInCellular(byteStats.bytesSent + byteStats.bytesReceived);
                        statSource.incrementBytesInCellularCache(byteStats.bytesReceived);
                    } else if (netstat.connectionType == ConnectionType.ROAMING) {
                        statSource.incrementBytesInRoaming(byteStats.bytesSent + byteStats.bytesReceived);
                        statSource.incrementBytesInRoamingCache(byteStats.bytesReceived);
                    } else {
                        statSource.incrementBytesInOther(byteStats.bytesSent + byteStats.bytesReceived);
                        statSource.incrementBytesInOtherCache(byteStats.bytesReceived);
                    }

                    // Tunnelled keys only add to the SSL byte counter. The from-cache byte
                    // counters, and the cacheable counters (which also need netstat.cacheable),
                    // are updated only for non-tunnelled keys.
                    if (netstat.tunnelled) {
                        statSource.incrementBytesSSL(byteStats.bytesSent + byteStats.bytesReceived);
                    } else {
                        statSource.incrementBytesNonSSL(byteStats.bytesSent + byteStats.bytesReceived);
                        statSource.incrementBytesOutFromCache(byteStats.responseTime);
                        statSource.incrementBytesInFromCache(byteStats.bytesReceived);
                        if (netstat.cacheable) {
                            statSource.incrementBytesInCachable(byteStats.bytesSent + byteStats.bytesReceived);
                            statSource.incrementBytesOutCachable(byteStats.setupTime + byteStats.responseTime);
                            statSource.incrementRequestsCachable(byteStats.requestCount);
                        }
                    }
                    // The chunked-processing counters change only for keys flagged
                    // bytesInFromNetworkChunkedProcessed. Bytes come from bytesSent, and responses
                    // from requestCount.
                    if (netstat.bytesInFromNetworkChunkedProcessed) {
                        statSource.incrementBytesInFromNetworkChunkedProcessed(byteStats.bytesSent);
                        statSource.incrementResponsesChunkedProcessed(byteStats.requestCount);
                    }
                }
                if (statSourceAdd) {
                    appDaltaVel.add(statSource);
                }
            }
        }

        // The adjustments run before finalizeDaltaVel, and both run before the sort below. Any
        // change they make to the values therefore affects both the ordering and the printed
        // figures.
        collectAggregatedDomains(daltaVel);
        // Both collectors act on daltaVel only. acctStats and appDaltaVel are not passed to them.
        collectTrackedResources(daltaVel);

        // Process each of the AcctDomain objects, and add as data blocks to the log buffer.
        DecimalFormat twoDigits = new DecimalFormat("###.##");
        // df groups thousands with no decimals, so 1234567 prints as "1,234,567". twoDigits shows
        // up to two decimals with no trailing zeros, so 12.5 prints as "12.5". df2 always shows
        // two decimals, and bandwidthMbits shows one. DecimalFormat rounds half-even by default.
        DecimalFormat df = new DecimalFormat("###,###,###,###");
        DecimalFormat df2 = new DecimalFormat("0.00");
        DecimalFormat bandwidthMbits = new DecimalFormat("#,##0.0");
        SimpleDateFormat logDateSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The number of caches reported by fileStore. It is printed as the "total" in the Caches
        // line of the totals block.
        int caches = fileStore.getAccountCount();

        {
            /*
             * Second batch of lines is the data blocks for each
             * cached domain.
             */

            datablock.setLength(0);
            // Discards the lines from any earlier call. A list returned by a previous call is the
            // same object, so it is emptied too.
            reportLines.clear();
            int count = 1;

            // Reverses AcctDomain's natural ordering, so entries are printed from the highest to
            // the lowest by its compareTo.
            Collections.sort(acctStats, Collections.reverseOrder());

            reportLines.add("\n---Cached Domains---");
            for (AcctDomain ay : acctStats) {
                // Entries with zero requests, zero bytes from cache and zero bytes are skipped.
                // They are not counted in cdCount, not added to the totals, and take no block
                // number.
                if (ay.getRequests() == 0 && ay.getBytesCache() == 0 && ay.getBytes() == 0) {
                    continue;
                }
                cdCount++;
                // Totals use getBytes and getBytesCache, the same fields printed on each entry's
                // bytes line.
                totBytesCached += ay.getBytes();
                totBytesFromCache += ay.getBytesCache();
                totFilesCached += ay.getFiles();
                totObjectsCached += ay.getObjects();
                totRequestsFromCache += ay.getRequestsFromCache();
                totRequestsCachable += ay.getRequestsCachable();
                totOriginalLength += ay.getOriginalContentLengthFromNetwork();
                totCompressedLength += ay.getCompressedContentLengthFromNetwork();
                totRequestsThrottled += ay.getRequestsThrottled();
                totVideoSavings += ay.getVideoSavings();

                // GUI version of stats
                if (ay.getBytesCache() > 0 && ay.getBytes() > 0) cachePercent = (long)(100.0 * ay.getBytesCache() / ay.getBytes() + 0.5);
                else cachePercent = 0;

                // cachePercent above rounds half up by adding 0.5 before truncating. For example,
                // 335 of 1000 bytes gives 33.5 + 0.5 = 34, while 333 of 1000 gives 33.8, which
                // truncates to 33. It is 0 when either count is 0, which avoids dividing by zero.
                datablock.setLength(0);
                // Blocks are numbered 1, 2, 3, … in sorted order. The count advances only for
                // entries that are printed.
                TextBuilders.appendFormatted(df, count++, datablock, ".");
                datablock.append(ay.getType());
                datablock.append(ay.getUrl()).append("\n\n");
                datablock.append("bytes: ").append(df.format(ay.getBytes())).append(" total ")
                        .append(df.format(ay.getBytesCache())).append(" from-cache (");
                TextBuilders.appendFormatted(twoDigits, cachePercent, datablock, "%)\n");
                // The "total" requests figure here is getObjects, not getRequests. The
                // cache-requests totals below follow the same choice.
                datablock.append("requests: ").append(df.format(ay.getObjects())).append(" total ")
                        .append(df.format(ay.getRequestsFromCache())).append(" from-cache\n");
                datablock.append("cache: ");
                TextBuilders.appendFormatted(df, ay.getFiles(), datablock, " files  ");
                // Shows the file count together with the size reported for the account directory.
                datablock.append(df.format(ay.getAcctDirectorySize())).append(" bytes ").append("\n");
                datablock.append("repeat responses: ").append(df.format(ay.getRepeatResponseTotalCount())).append(" count  ").append(df.format(ay.getRepeatResponseTotalBytes())).append(" bytes \n");
                datablock.append("Video: ").append(ay.getRequestsThrottled()).append(" requests ").append(df.format(ay.getVideoSavings())).append(" bytes saved").append("\n");
                
                double objectSeconds = 0;
                double throughput = 0;
                double throughputTotal = 0;
                // Average seconds per object. Example: 5000 ms over 10 objects gives 0.5 s. It
                // stays 0 when there are no objects.
                if (ay.getObjects() > 0) objectSeconds = ay.getObjectsMillis() / (double) ay.getObjects() / 1000.0;
                // Network throughput in bytes per second, counting only bytes not served from
                // cache. Example: 2,000,000 bytes with 500,000 from cache over 3000 ms gives
                // 1,500,000 / 3 = 500,000 B/s. It stays 0 when there is no network time.
                if (ay.getObjectsMillisNetwork() > 0) throughput = (ay.getBytes() - ay.getBytesCache())/((double) ay.getObjectsMillisNetwork() / 1000.0);
                // Overall throughput, counting all bytes over all object time. Example: 2,000,000
                // bytes over 4000 ms gives 500,000 B/s.
                if (ay.getObjectsMillis() > 0) throughputTotal = ay.getBytes()/((double) ay.getObjectsMillis() / 1000.0);
                datablock.append("\n");
                datablock.append(context.getString(SetupWizardStrings.stats_speed_avg_objects)).append(" ").append(df2.format(objectSeconds)).append(" secs \n");
                // Above 1,048,576 B/s the value is printed as Mbits: multiply by 10, then divide
                // by 1024 twice, so 2,097,152 B/s prints "20.0". Otherwise it is divided by 1024
                // once, so 500,000 B/s prints "4,882.8 Kbits/sec".
                if (throughput > 1048576) datablock.append(context.getString(SetupWizardStrings.stats_speed_net_thruput)).append(" ").append(bandwidthMbits.format(throughput * 10 / 1024 / 1024) + " Mbits/sec \n");
                else datablock.append(context.getString(SetupWizardStrings.stats_speed_net_thruput)).append(" ").append(bandwidthMbits.format(throughput * 10 / 1024) + " Kbits/sec \n");
                // Same unit choice and scaling as the network line, applied to the overall
                // throughput.
                if (throughputTotal > 1048576) datablock.append(context.getString(SetupWizardStrings.stats_speed_total_thruput)).append(" ").append(bandwidthMbits.format(throughputTotal * 10 / 1024 / 1024) + " Mbits/sec \n");
                else datablock.append(context.getString(SetupWizardStrings.stats_speed_total_thruput)).append(" ").append(bandwidthMbits.format(throughputTotal * 10 / 1024) + " Kbits/sec \n");
                datablock.append(context.getString(SetupWizardStrings.stats_speed_thruput_increase)).append(" ");
                // The ratio of total to network throughput. Example: 1,000,000 / 500,000 prints
                // "2.0X". When network throughput is 0, only a blank follows the label, which
                // avoids dividing by zero.
                if (throughput > 0) datablock.append(bandwidthMbits.format(throughputTotal / throughput) + "X \n");
                else datablock.append(" \n");

                // Each block is a single list element containing embedded newlines.
                reportLines.add(datablock.toString());
            }
        }

        // Sorted only after the collectors above have adjusted daltaVel, so their changes decide
        // the order.
        Collections.sort(daltaVel, Collections.reverseOrder());
        {
            /*
             * Third set of lines is the data blocks for
             * domains and apps.
             */

            int tot = 1;

            // GUI version of stats
            reportLines.add("\n---All Domains---");
            // These totals cover every daltaVel entry. Unlike the cached-domain loop, no entry is
            // skipped for having zero values.
            long gnetInSSL = 0;
            long gnetInNonSSL = 0;
            long gnetInTotal = 0;
            long gnetInFromCacheTotal = 0;
            long gnetRequestsAllTotal = 0;
            long gnetRequestsCachedAllTotal = 0;
            long gnetRequestsCachableAllTotal = 0;
            long gnetInAllNetworkChunkedTotal = 0;
            long gnetResponsesAllNetworkChunkedTotal = 0;
            long gconOpenCountAllTotal = 0;
            long gconOpenDurationAllTotal = 0;
            long gnetInCellularAllTotal = 0;
            long gnetInWifiAllTotal = 0;
            long gnetInRoamingAllTotal = 0;
            long gnetInCellularCacheAll = 0;
            long gnetInWifiCacheAll = 0;
            long gnetInRoamingCacheAll = 0;
            for (AcctDomain ay : daltaVel) {
                gnetInSSL += ay.getBytesSSL();
                gnetInNonSSL += ay.getBytesNonSSL();
                // The inbound total is rebuilt as SSL plus non-SSL, not read from getBytesInTotal.
                // The two sums can differ if an entry's counters were filled unevenly.
                gnetInTotal += ay.getBytesSSL() + ay.getBytesNonSSL();
                gnetRequestsAllTotal += ay.getRequests();
                gnetRequestsCachedAllTotal += ay.getRequestsFromCache();
                gnetRequestsCachableAllTotal += ay.getRequestsCachable();
                gnetInFromCacheTotal += ay.getBytesInFromCache();
                gnetInAllNetworkChunkedTotal += ay.getBytesInFromNetworkChunkedProcessed();
                gnetResponsesAllNetworkChunkedTotal += ay.getResponsesChunkedProcessed();
                gnetInCellularAllTotal += ay.getBytesInCellular();
                gnetInCellularCacheAll += ay.getBytesInCellularCache();
                gnetInRoamingAllTotal += ay.getBytesInRoaming();
                gnetInRoamingCacheAll += ay.getBytesInRoamingCache();
                gnetInWifiAllTotal += ay.getBytesInWifi();
                gnetInWifiCacheAll += ay.getBytesInWifiCache();

                gconOpenCountAllTotal += ay.getOpenConnectionCount();
                gconOpenDurationAllTotal += ay.getOpenConnectionDuration();

                // These totals continue from the cached domains section
                totOriginalLength += ay.getOriginalContentLengthFromNetwork();
                totCompressedLength += ay.getCompressedContentLengthFromNetwork();
                totRequestsThrottled += ay.getRequestsThrottled();
                totVideoSavings += ay.getVideoSavings();

                // datablock is reused for each block. Resetting its length prevents text from the
                // previous entry leaking into this one.
                datablock.setLength(0);
                TextBuilders.appendFormatted(df, tot++, datablock, ".");
                datablock.append(ay.getType());
                datablock.append(ay.getUrl()).append("\n\n");
                // Prints outbound bytes first and then inbound, matching the "out" and "in"
                // labels.
                datablock.append("total bytes: ").append(df.format(ay.getBytesOutTotal())).append(" out ")
                        .append(df.format(ay.getBytesInTotal())).append(" in\n");
                datablock.append("ssl bytes: ").append(df.format(ay.getBytesNonSSL())).append(" http ")
                        .append(df.format(ay.getBytesSSL())).append(" https\n");
                datablock.append("requests: ").append(df.format(ay.getRequests())).append(" total ")
                        .append(df.format(ay.getRequestsFromCache())).append(" from-cache\n");
                datablock.append("cacheable: ").append(df.format(ay.getRequestsCachable())).append(" requests ")
                        .append(df.format(ay.getBytesInCachable())).append(" bytes\n");
                // The repeat-bytes line appears only for top domains. Tracked bytes are added to
                // it only when positive.
                if (ay.isTopDomain()) {
                    datablock.append("repeat cacheable bytes: ").append(df.format(ay.getRepeatCacheableBytes()));
                    datablock.append(" repeat bytes ");
                    if (ay.getTrackedResourceBytes() > 0) {
                        datablock.append(df.format(ay.getTrackedResourceBytes())).append(" tracked bytes");
                    }
                    datablock.append("\n");
                }
                // The processed chunks line is omitted when no chunked bytes were recorded.
                if (ay.getBytesInFromNetworkChunkedProcessed() > 0) {
                    datablock.append("processed chunks: ").append(ay.getResponsesChunkedProcessed()).append(" responses ");
                    datablock.append(df.format(ay.getBytesInFromNetworkChunkedProcessed())).append(" bytes");
                    datablock.append("\n");
                }

                datablock.append("Connections: ").append(ay.getOpenConnectionCount()).append(" count ").append(StringUtils.formatDuration(ay.getOpenConnectionDuration())).append("\n");

                datablock.append("Compression: ").append(df.format(ay.getOriginalContentLengthFromNetwork())).append(" original ")
                        .append(df.format(ay.getCompressedContentLengthFromNetwork())).append(" compressed ")
                        .append(ay.getCompressedRequestsTotal()).append(" requests ")
                        .append(ay.getCompressedRequestsLargerThanOriginal()).append(" requests larger than original\n");
                datablock.append("Video: ").append(ay.getRequestsThrottled()).append(" requests ").append(df.format(ay.getVideoSavings())).append(" bytes saved").append("\n");
                reportLines.add(datablock.toString());
            }

            // Add the totals as the first line
            StringBuilder totsb = TextBuilders.newStringBuilder("---Totals---\nCaches: ");
            // The totals block is built in full and then inserted at index 0, ahead of the Cached
            // Domains header and blocks.
            TextBuilders.appendFormatted(df, caches, totsb, " total ");
            TextBuilders.appendFormatted(df, cdCount, totsb, " active ");
            TextBuilders.appendFormatted(df, totFilesCached, totsb, " files\nBytes: ");
            TextBuilders.appendFormatted(df, gnetInSSL, totsb, " SSL ");
            TextBuilders.appendFormatted(df, gnetInNonSSL, totsb, " NonSSL \nCellular: ");
            TextBuilders.appendFormatted(df, gnetInCellularAllTotal, totsb, " total ");
            TextBuilders.appendFormatted(df, gnetInCellularCacheAll, totsb, " from-cache \nRoaming: ");
            TextBuilders.appendFormatted(df, gnetInRoamingAllTotal, totsb, " total ");
            TextBuilders.appendFormatted(df, gnetInRoamingCacheAll, totsb, " from-cache \nWiFi: ");
            TextBuilders.appendFormatted(df, gnetInWifiAllTotal, totsb, " total ");
            TextBuilders.appendFormatted(df, gnetInWifiCacheAll, totsb, " from-cache \nBytes from cache: ");
            // Bytes from network is derived as the inbound total minus the from-cache total.
            // Example: 10,000 − 4,000 prints "6,000".
            totsb.append(df.format(gnetInFromCacheTotal)).append("\nBytes from Network: ").append(df.format(gnetInTotal - gnetInFromCacheTotal));
            // The percentage is computed in float. Example: 40 cacheable of 160 requests prints
            // "25". With zero requests, 0/0 in float gives NaN rather than an exception, and
            // DecimalFormat prints its NaN symbol.
            totsb.append("\n\nDomain requests: ").append(df.format(gnetRequestsAllTotal)).append(" total ").append(df.format(gnetRequestsCachableAllTotal)).append(" cacheable (").append(twoDigits.format((float) gnetRequestsCachableAllTotal / gnetRequestsAllTotal * 100)).append("%) ");
            TextBuilders.appendFormatted(df, gnetRequestsCachedAllTotal, totsb, " from-cache \nCache requests: ");
            TextBuilders.appendFormatted(df, totObjectsCached, totsb, " total ");
            TextBuilders.appendFormatted(df, totRequestsFromCache, totsb, " from-cache (");
            // Same float arithmetic: a zero totObjectsCached yields NaN or infinity in the text,
            // not an exception.
            totsb.append(twoDigits.format((float) totRequestsFromCache / totObjectsCached * 100)).append("%) ");
            TextBuilders.appendFormatted(df, totRequestsCachable, totsb, " cacheable \nCache bytes: ");
            TextBuilders.appendFormatted(df, totBytesCached, totsb, " total ");
            TextBuilders.appendFormatted(df, totBytesFromCache, totsb, " from-cache (");
            // The cache bytes percentage follows the same rule. Example: 250 from cache of 1000
            // bytes prints "25".
            totsb.append(twoDigits.format((float) totBytesFromCache / totBytesCached * 100)).append("%)\nProcessed chunks: ");
            TextBuilders.appendFormatted(df, gnetResponsesAllNetworkChunkedTotal, totsb, " responses ");
            TextBuilders.appendFormatted(df, gnetInAllNetworkChunkedTotal, totsb, " bytes\nConnections: ");
            TextBuilders.appendFormatted(df, gconOpenCountAllTotal, totsb, " count ");
            totsb.append(StringUtils.formatDuration(gconOpenDurationAllTotal)).append("\n\nOriginal content length from network: ")
                    .append(df.format(totOriginalLength)).append("\nCompressed content length from network: ")
                    .append(df.format(totCompressedLength)).append("\nVideo: ")
                    .append(totRequestsThrottled).append(" requests ").append(df.format(totVideoSavings)).append(" bytes saved");
            String s = totsb.toString();
            // Each header block goes in at index 0. After the final insert the order is:
            // version/device block, Java heap, native heap, a blank line, totals, then the domain
            // sections.
            reportLines.add(0, s);

            datablock.setLength(0);
            reportLines.add(0, "\n");
            // Bytes are converted to megabytes by dividing by 1,048,576. Example: 52,428,800 bytes
            // prints as 50.00MB.
            double nativeHeapSize = (double) Debug.getNativeHeapAllocatedSize() / (1024.0 * 1024.0);
            double nativeTotalSize = (double) Debug.getNativeHeapSize() / (1024.0 * 1024.0);
            double nativeFreeSize = (double) Debug.getNativeHeapFreeSize() / (1024.0 * 1024.0);
            // Runtime figures describe the Java heap. totalMemory is what is currently reserved,
            // maxMemory the limit, and freeMemory the unused part of totalMemory.
            double heapSize2 = (double) Runtime.getRuntime().totalMemory() / (1024.0 * 1024.0);
            double heapMax2 = (double) Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0);
            double heapFree2 = (double) Runtime.getRuntime().freeMemory() / (1024.0 * 1024.0);

            // Uses the default locale's pattern, fixed at exactly two fraction digits, so 50
            // prints as "50.00".
            DecimalFormat df3memory = new DecimalFormat();
            df3memory.setMaximumFractionDigits(2);
            df3memory.setMinimumFractionDigits(2);
            datablock.append("heap native: ").append("\n")
                    .append("  allocated: ").append(df3memory.format(nativeHeapSize)).append("MB").append(" of ").append(df3memory.format(nativeTotalSize)).append("MB").append(" (").append(df3memory.format(nativeFreeSize)).append("MB").append(" free)");
            // Placed at index 0, so it ends up below the Java heap block that is inserted next.
            reportLines.add(0, datablock.toString());

            datablock.setLength(0);
            datablock.append("memory: ").append("\n")
                    .append("  allocated: ").append(df3memory.format(heapSize2)).append("MB").append(" of ").append(df3memory.format(heapMax2)).append("MB").append(" (").append(df3memory.format(heapFree2)).append("MB").append(" free)");
            reportLines.add(0, datablock.toString());
            datablock.setLength(0);
            // Stays "unknown" when the package lookup throws NameNotFoundException. A null
            // versionName is appended by StringBuilder as the text "null".
            String versionNumber = "unknown";
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                versionNumber = info.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                logger.error("Getting the WelviZa version", e);
            }
            datablock.append("v").append(versionNumber).append("   ").append(logDateSdf.format(new Date(System.currentTimeMillis()))).append("\n");
            datablock.append("Android version: ").append(Build.VERSION.RELEASE).append("\n");
            // The configured model name override is used when it is non-null and non-empty.
            // Otherwise the "model_name" system property is used.
            TextBuilders.appendStrings(datablock, "Model name: ", (MoboConfigInstance.get().getGlobal().getModelNameOverride() == null ||
                    MoboConfigInstance.get().getGlobal().getModelNameOverride().isEmpty()) ?
                    System.getProperty("model_name") : MoboConfigInstance.get().getGlobal().getModelNameOverride(), "\n");
            // Without a cacheStore, placeholder text takes the place of both GUIDs.
            TextBuilders.appendStrings(datablock, "Agent GUID: ", cacheStore != null ? cacheStore.getActualPreferences().getManagementConsoleAgentGuid() : "PreferencesManager not initialized", "\n");
            TextBuilders.appendFourStrings(datablock, "Owner GUID: ", cacheStore != null ? cacheStore.getActualPreferences().getManagementConsoleOwnerGuid() : "PreferencesManager not initialized", "\n", "Cache Directory: ");
            // StringBuilder appends "null" if the "mobo_cache_dir" property is not set.
            datablock.append(System.getProperty("mobo_cache_dir")).append("\n");
            GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
            int mmcPort = globalConfig.getManagementConsolePort();
            // The SSL port is used when getUseSSL is true; otherwise the plain management console
            // port is used.
            int port = globalConfig.getUseSSL() ? globalConfig.getManagementConsoleSSLPort() : mmcPort;
            datablock.append("\nMMC url: ").append(preferences.getString(MelvinorPreference.MMC_ADDRESS)).append(":").append(port);
            datablock.append("\nLast Post to MMC: ");
            if (cacheStore != null) {
                Preferences actualPreferences = cacheStore.getActualPreferences();
                // The last post time is formatted with the same local date pattern as the header
                // timestamp.
                datablock.append(logDateSdf.format(new Date(actualPreferences.getLastMmcPostTime())));
            } else {
                datablock.append("Preference not available");
                logger.warn("Preferences not available");
            }
            // The Wifi interval is treated as milliseconds and divided by 1000 in integer
            // arithmetic, so 90,500 prints as 90. The cellular interval below is printed
            // unchanged.
            datablock.append("\nMMC Post Interval Wifi: ").append(globalConfig.getManagementConsoleRequestInterval() / 1000).append(" seconds");
            datablock.append("\nPost MMC over Wifi only? ").append(globalConfig.isPostStatsToMmcOverWifiOnly());
            datablock.append("\nMMC Post Interval Cellular: ").append(globalConfig.getMmcMinIntervalCellular()).append(" seconds\n\n");
            // New proxy helper instances are created on every call.
            datablock.append(CacheUtilities.getPhoneStatus(context, new ApnProxyHelper(), new WifiProxyHelper())).append("\n");
            // Inserted last at index 0, so this version, device and phone block opens the report.
            reportLines.add(0, datablock.toString());
            datablock.setLength(0);

// App domain stats are only listed while the proxy is ready
if (proxyServer.isReady()) {
    // This section is appended after All Domains. When the proxy is not ready, appDaltaVel is
    // still built but never printed.
    reportLines.add("\n---Cached Domains by App---");
    // Uses the same reverse natural ordering as the other two lists.
    Collections.sort(appDaltaVel, Collections.reverseOrder());
    int count = 1;
    for (AcctDomain ay : appDaltaVel) {
        datablock.setLength(0);
        TextBuilders.appendFormatted(df, count++, datablock, ".");
        // App blocks are labelled with the stat source name, without the type prefix or URL used
        // in the other sections.
        datablock.append(ay.getStatSourceName()).append("\n\n");
        datablock.append("total bytes: ").append(df.format(ay.getBytesOutTotal())).append(" out ")
                .append(df.format(ay.getBytesInTotal())).append(" in\n");
        datablock.append("ssl bytes: ").append(df.format(ay.getBytesNonSSL())).append(" http ")
                .append(df.format(ay.getBytesSSL())).append(" https\n");
        datablock.append("requests: ").append(df.format(ay.getRequests())).append(" total ")
                .append(df.format(ay.getRequestsFromCache())).append(" from-cache\n");
        datablock.append("cacheable: ").append(df.format(ay.getRequestsCachable())).append(" requests ")
                .append(df.format(ay.getBytesInCachable())).append(" bytes\n");
        // The video line comes before the optional repeat and chunk lines here. In All Domains it
        // comes last.
        datablock.append("video: ").append(ay.getRequestsThrottled()).append(" requests ").append(df.format(ay.getVideoSavings())).append(" bytes saved").append("\n");
        if (ay.isTopDomain()) {
            datablock.append("repeat cacheable bytes: ").append(df.format(ay.getRepeatCacheableBytes()));
            datablock.append(" repeat bytes ");
            if (ay.getTrackedResourceBytes() > 0) {
                datablock.append(df.format(ay.getTrackedResourceBytes())).append(" tracked bytes");
            }
            datablock.append("\n");
        }
        if (ay.getBytesInFromNetworkChunkedProcessed() > 0) {
            datablock.append("processed chunks: ").append(ay.getResponsesChunkedProcessed()).append(" responses ");
            datablock.append(df.format(ay.getBytesInFromNetworkChunkedProcessed())).append(" bytes");
            datablock.append("\n");
        }
        reportLines.add(datablock.toString());
    }
}

// Returns the same list object the superclass holds. The next call to this method clears and
// reuses it.
return reportLines;
        }
    }
}
