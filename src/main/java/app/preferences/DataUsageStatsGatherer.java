/*
 * Builds per-account and per-domain data usage rows (AcctDomain) by reading several SQLite-backed
 * DAOs, the account manager, cache directories on disk and an in-memory aggregate store. The
 * collect* methods each take a list of AcctDomain, update or append rows and return the same list,
 * so callers can chain them with that list as the shared accumulator. The top-saver methods build
 * their own lists from usage records read in consecutive time windows, passing each window's index
 * to the abstract addDomainDetails hook. Each read through a source cast to BaseDao is preceded by
 * openDatabase and followed by checkDatabase in a finally block. Most methods catch SQLException
 * and return whatever they had gathered before the failure.
 */
package app.preferences;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.datausage.Utils;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.CacheStore;
import app.cache.CacheDirectories;
import app.cache.files.DirectoryLister;
import app.cache.files.ReaderOpener;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.DomainTotalStatisticDao;
import app.cache.sqlstore.EmptyStringArrays;
import app.cache.sqlstore.ResourceStatisticDao;
import app.cache.sqlstore.ResponseHashStore;
import app.client.MailStore;
import app.client.MessageTable;
import app.client.ResourceStatisticReader;
import app.client.SchemaTable;
import app.client.SqliteDatabase;
import app.client.Sync;
import app.database.api.RowContext;
import app.http.headers.UrlMatcher;
import app.usage.aggregate.model.AggregatedStatistic;
import app.usage.aggregate.model.RequestAggregateKey;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import usage.stats.ByteTally;
import usage.stats.RepeatResponseStats;
import usage.stats.SessionStats;
import usage.stats.StampedValue;
import usage.stats.UsageRecord;
import usage.stats.UsageRow;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Concrete subclasses only have to supply addDomainDetails; matching, merging and sorting are
 * fixed here and depend only on the constructor arguments and the per-site preference.
 */
public abstract class DataUsageStatsGatherer {
    /**
     * Static, so the static nested BoostedBytesTotals can log through it as well as the instance
     * methods.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DataUsageStatsGatherer.class.getSimpleName());
    /**
     * Record source read by the daily, weekly and monthly top-saver methods, gatherTopSavers,
     * getRequestsScanned and getBoostedBytesTotals.
     */
    public final MailStore requestDataSource;
    /**
     * Second record source, read only by gatherTopSavers and getRequestsScanned, where its results
     * are combined with requestDataSource.
     */
    public final MailStore userDataSource;
    /**
     * Cast to DomainTotalStatisticDao for the per-domain session totals and for the ranked
     * top-site summaries.
     */
    public final MessageTable daltaVelSource;
    /**
     * Cast to ResourceStatisticDao for repeat-bytes tallies and for per-domain inbound byte totals
     * in collectTrackedResources.
     */
    public final ResourceStatisticReader trackedResourceSource;
    /**
     * Cast both to BaseDao, for opening and releasing, and to ResponseHashStore, whose database
     * answers the per-account repeat-response query.
     */
    public final Sync repeatResponseSource;
    public final SchemaTable savingsSource;
    public final PreferencesManager cacheStore;
    /**
     * May be null, in which case collectAccountDomains builds an empty account map and appends no
     * account rows.
     */
    public final AccountManager accountSource;
    /**
     * Handed to every DirectoryLister that walks an account's cache directory.
     */
    public final ReaderOpener cacheContext;
    /**
     * Read for the per-site showing flag, which decides whether referer domains split rows that
     * would otherwise merge.
     */
    public final PreferenceService preferences;
    /**
     * Supplies the per-account cache entry count through its snapshot.
     */
    public final CacheStore fileStore;
    public String name;
    /**
     * Taken from the constructor's hasBeenCounted argument; SavingsComparator reads it to choose
     * between total savings and total bytes as the sort key.
     */
    public final boolean totalSavingsMode;
    public final List<String> reportLines = new ArrayList<>();
    /**
     * Set by collectAccountDomains each time an account returns a repeat-response row, so after a
     * run it holds the row of the last such account and stays null if none had one.
     */
    public RepeatResponseStats repeatResponseRow = null;

    /**
     * Stores every collaborator as given and opens nothing; of the sources, only accountSource is
     * later tested for null.
     */
    public DataUsageStatsGatherer(MailStore requestDataSource,
                                  MailStore userDataSource,
                                  MessageTable daltaVelSource,
                                  ResourceStatisticReader trackedResourceSource,
                                  Sync repeatResponseSource,
                                  SchemaTable digestStatsDataSource,
                                  PreferencesManager cacheStore,
                                  AccountManager accountSource,
                                  ReaderOpener cacheContext,
                                  PreferenceService preferences,
                                  CacheStore fileStore,
                                  boolean hasBeenCounted) {
        this.requestDataSource = requestDataSource;
        this.userDataSource = userDataSource;
        this.daltaVelSource = daltaVelSource;
        this.trackedResourceSource = trackedResourceSource;
        this.repeatResponseSource = repeatResponseSource;
        this.savingsSource = digestStatsDataSource;
        this.cacheStore = cacheStore;
        this.accountSource = accountSource;
        this.cacheContext = cacheContext;
        this.preferences = preferences;
        this.fileStore = fileStore;
        this.totalSavingsMode = hasBeenCounted;
    }

    /**
     * Creates or overwrites the named file inside the given directory and writes each line
     * followed by a newline, so three lines produce three newline-terminated lines; an IOException
     * is logged with the caller's logger instead of being thrown.
     */
    public static void exportReport(File dataUsageReportDirectory, String fileName, List<String> reportLines, Logger logger) {
        try {
            File exportedReport = new File(dataUsageReportDirectory, fileName);
            FileWriter reportWriter = new FileWriter(exportedReport);
            BufferedWriter buffWriter = new BufferedWriter(reportWriter);
            for (String reportLine : reportLines) {
                buffWriter.write(reportLine + "\n");
            }
            // Closing the BufferedWriter flushes its buffer and closes the underlying FileWriter;
            // without it the buffered tail of the report would not be written out.
            buffWriter.close();
        } catch (IOException e) {
            logger.error("Exporting stat Report", e);
        }
    }

    /**
     * Counts below one unit are returned as plain bytes; otherwise the value is divided by the
     * largest power of the unit not above it and printed with one decimal and the matching prefix
     * letter.
     */
    public static String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the floor of the logarithm in base unit: 1536 with si false gives
        // log(1536)/log(1024) of about 1.06, so exp 1, prefix K and 1536 / 1024 = 1.5, printed as
        // "1.5 KB"; with si true the same count gives exp 1, prefix k and "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // The prefix letter is read at exp - 1 because exp is at least 1 here; the SI table starts
        // with lowercase k and the binary table with uppercase K.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Appends one '(a) ' row per account and returns the same list; each row carries the account
     * URL, the account's byte, object and timing counters, its cache entry count, the summed size
     * of files in its cache directory and, when the account has repeated responses, their count
     * and bytes.
     */
    public List<AcctDomain> collectAccountDomains(List<AcctDomain> appDomains) {
        // Keyed by uid, so if getAll returned two accounts with the same uid only the later one is
        // kept.
        Map<Integer, Account> accountMap = new HashMap<>();
        try {
            if (accountSource != null) {
                Account[] accounts = accountSource.getAll();
                Integer acctUid;
                for (Account account : accounts) {
                    acctUid = account.getUid();
                    accountMap.put(acctUid, account);
                }
            }
        } catch (ObjectManagerException e) {
            logger.error("Error getting accounts", e);
        } catch (Throwable e) {
            logger.error("Error getting accounts", e);
        }

        for (Integer accountUid : accountMap.keySet()) {
            // Stays 0 when the entry count query fails, so the row is still produced with a zero
            // file count.
            Integer numFiles = 0;
            try {
                numFiles = fileStore.getSnapshot().getEntryCount(accountUid);
            } catch (SQLException e) {
                logger.warn("Error getting file list size for acct=" + accountMap.get(accountUid));
            }
            AcctDomain appDomain = new AcctDomain();
            // The '(a) ' type marks account rows, while rows created from domain statistics use
            // '(d) '.
            appDomain.setType("(a) ");
            appDomain.setFiles(numFiles);

            Account account = accountMap.get(accountUid);
            // Taken only when the map holds a null value for this uid; the partly filled row is
            // then dropped and not appended.
            if (account == null) {
                continue;
            }
            appDomain.setUrl(account.getUrl());
            appDomain.setBytesCache(account.getStats().getBytesCache());
            appDomain.setBytes(account.getStats().getBytes());
            // The account's total bytes are also added to the non-SSL and cachable inbound totals,
            // so an account row counts all its traffic as both non-SSL and cachable.
            appDomain.incrementBytesNonSSL(account.getStats().getBytes());
            appDomain.incrementBytesInCachable(account.getStats().getBytes());
            appDomain.setObjects(account.getStats().getObjects());
            appDomain.setRequestsFromCache(account.getStats().getObjectsCache());
            appDomain.setObjectsMillis(account.getStats().getObjectsMillis());
            appDomain.setObjectsMillisNetwork(account.getStats().getObjectsMillisNetwork());

            DirectoryLister acctDirectoryLister;
            String acctDirName = CacheDirectories.getAccountDirectory(account.getUid());
            File acctDirectory = new File(acctDirName);
            // A missing path, or a path that is a plain file, skips the size walk and leaves the
            // directory size as the new row started.
            if (acctDirectory.exists() && acctDirectory.isDirectory()) {
                acctDirectoryLister = new DirectoryLister(acctDirectory, cacheContext);
                // The filter exists only to add up file lengths into this row; it rejects every
                // file, so the listing result itself is not used.
                acctDirectoryLister.listFiles(new AcctDirectorySizeFilter(appDomain));
            }
            try {
                ((BaseDao) repeatResponseSource).openDatabase();
                try {
                    RowContext database = ((ResponseHashStore) repeatResponseSource).database;
                    // The uid is passed as the bind argument for the single h.account_uid=?
                    // placeholder.
                    String[] args = {Integer.toString(accountUid)};
                    // totals over the responses whose hash was returned more than once for this account
                    RepeatResponseStats row = (RepeatResponseStats) ((SqliteDatabase) database).queryFirst(
                            "select a.account_uid, sum(a.dup_count) as total_count, sum(a.response_size_total) as total_bytes from  (select h.account_uid, h.response_size, r.hash_id, count(r.hash_id) as dup_count, count(r.hash_id) * h.response_size as response_size_total from response_hash_request r join response_hash h on r.hash_id=h._id where h.account_uid=? group by r.hash_id having count(r.hash_id) > 1) a group by a.account_uid;",
                            args, new ResponseHashStore.UsageSummaryMapper(), false);
                    // Example: hash A of size 100 requested three times and hash B requested once
                    // leaves only A after HAVING, giving total count 3 and total bytes 300; a null
                    // row is turned into NotFoundException so it is logged at debug level and the
                    // row keeps no repeat totals.
                    if (row == null) {
                        throw new NotFoundException("No data for account");
                    }
                    // Overwritten for every account with data, which is why the field ends up
                    // holding the last such account's row.
                    repeatResponseRow = row;
                    appDomain.setRepeatResponseTotalBytes(row.repeatResponseTotalBytes);
                    appDomain.setRepeatResponseTotalCount(repeatResponseRow.repeatResponseTotalCount);
                } finally {
                    ((BaseDao) repeatResponseSource).checkDatabase();
                }
            } catch (SQLException e) {
                // A query failure for one account is logged and the loop moves on; the account's
                // row is still appended below without repeat totals.
                logger.error("Selecting repeatResponsesByAccountRow for Account: " + accountUid, e);
            } catch (NotFoundException e) {
                logger.debug("NotFoundException: ", e);
            }

            // Reached for every account whose map value is non-null, whether or not the
            // repeat-response query found data.
            appDomains.add(appDomain);
        }
        return appDomains;
    }

    /**
     * Merges each stored domain total into the rows: a stats row whose domain is a key of
     * domainMap updates that mapped object, any other creates a '(d) ' row that is appended; the
     * same list is returned, unchanged if the read fails.
     */
    public List<AcctDomain> collectDomainStatistics(List<AcctDomain> appDomains, HashMap<String, AcctDomain> domainMap) {
        // Starts empty so that a failed read skips the loop instead of leaving a null list to
        // iterate.
        List<SessionStats> dsList = new ArrayList<>();

        try {
            ((BaseDao) daltaVelSource).openDatabase();
            try {
                dsList = ((DomainTotalStatisticDao) daltaVelSource).getAll();
            } finally {
                ((BaseDao) daltaVelSource).checkDatabase();
            }
        } catch (SQLException e) {
            logger.error("Gathering stats for DomainStatisticDataSource", e);
        }
        for (SessionStats dataStat : dsList) {
            // Lookup is by exact domain string, with no URL matching as in indexOfDomain; new rows
            // are not put into domainMap, so two stats rows for the same unmapped domain produce
            // two separate rows.
            AcctDomain appDomain = domainMap.get(dataStat.domain);
            boolean domainIsNew = false;
            if (appDomain == null) {
                appDomain = new AcctDomain();
                appDomain.setType("(d) ");
                appDomain.setUrl(dataStat.domain);
                domainIsNew = true;
            }
            // Compared by reference, so a null type or any type other than the three named ones
            // falls to the Other counters.
            ConnectionType t = dataStat.connectionType;
            if (t == ConnectionType.WIFI) {
                appDomain.incrementBytesInWifi(dataStat.bytesInTotal);
                appDomain.incrementBytesInWifiCache(dataStat.bytesInFromCache);
            } else if (t == ConnectionType.CELLULAR) {
                appDomain.incrementBytesInCellular(dataStat.bytesInTotal);
                appDomain.incrementBytesInCellularCache(dataStat.bytesInFromCache);
            } else if (t == ConnectionType.ROAMING) {
                appDomain.incrementBytesInRoaming(dataStat.bytesInTotal);
                appDomain.incrementBytesInRoamingCache(dataStat.bytesInFromCache);
            } else {
                appDomain.incrementBytesInOther(dataStat.bytesInTotal);

                appDomain.incrementBytesInOtherCache(dataStat.bytesInFromCache);
            }
            // Set on new and mapped rows alike, so later indexOfDomain calls can find either kind
            // by exact domain.
            appDomain.setDomain(dataStat.domain);

            appDomain.incrementBytesInCachable(dataStat.bytesInCachable);
            appDomain.incrementBytesOutCachable(dataStat.bytesOutCachable);
            appDomain.incrementBytesOutFromCache(dataStat.bytesOutFromCache);
            appDomain.incrementBytesInFromCache(dataStat.bytesInFromCache);
            // Cache bytes combine both directions: 300 bytes in and 50 bytes out from cache add
            // 350.
            appDomain.incrementBytesCache(dataStat.bytesInFromCache
                    + dataStat.bytesOutFromCache);
            appDomain.incrementBytesInTotal(dataStat.bytesInTotal);
            appDomain.incrementBytesOutTotal(dataStat.bytesOutTotal);
            appDomain.incrementRequestsThrottled(dataStat.requestsThrottled);
            appDomain.incrementVideoSavings(dataStat.videoSavings);
            
            // Inbound bytes go to exactly one of the SSL or non-SSL totals, chosen by the tunnelled
            // flag.
            if (dataStat.tunnelled)
                appDomain.incrementBytesSSL(dataStat.bytesInTotal);
            else
                appDomain.incrementBytesNonSSL(dataStat.bytesInTotal);
            appDomain.incrementRequests(dataStat.requestsTotal);
            appDomain.incrementRequestsFromCache(dataStat.requestsServedFromCache);
            appDomain.incrementRequestsCachable(dataStat.requestsCachable);
            appDomain.incrementBytesInFromNetworkChunkedProcessed(dataStat.bytesInFromNetworkChunkedProcessed);
            appDomain.incrementResponsesChunkedProcessed(dataStat.responsesChunkedProcessed);
            appDomain.incrementOpenConnectionCount(dataStat.openConnectionsCount);
            appDomain.incrementOpenConnectionDuration(dataStat.openConnectionsDuration);
            appDomain.incrementOriginalContentLengthFromNetwork(dataStat.originalContentLengthFromNetwork);
            appDomain.incrementCompressedContentLengthFromNetwork(dataStat.compressedContentLengthFromNetwork);
            appDomain.incrementCompressedRequestsTotal(dataStat.compressedRequestsTotal);
            appDomain.incrementForwardedRequestsTotal(dataStat.forwardedRequestsTotal);
            appDomain.incrementCompressedRequestsLargerThanOriginal(dataStat.compressedRequestsLargerThanOriginal);
            // Mapped rows are only updated in place and never appended here, so they appear in the
            // returned list only if the caller already put them in it.
            if (domainIsNew) {
                appDomains.add(appDomain);
            }
        }
        return appDomains;
    }

    /**
     * Folds the intermediate aggregates, grouped by request key, into the rows; each key is
     * matched to an existing row through indexOfDomain, by exact domain or URL, and otherwise gets
     * a new '(d) ' row that is appended after all of that key's statistics have been added.
     */
    public List<AcctDomain> collectAggregatedDomains(List<AcctDomain> appDomains) {
        // Read from the DataUsageIntermediateStorage singleton rather than from a DAO, so this
        // method has no openDatabase or checkDatabase bracket.
        final Map<RequestAggregateKey, List<AggregatedStatistic>> domainAggregatedStats = DataUsageIntermediateStorage.INSTANCE.getDomainAggregatedStats();
        for (RequestAggregateKey key : domainAggregatedStats.keySet()) {
            AcctDomain appDomain = null;
            boolean domainIsNew = false;
            // Because a new row is appended only after its key's loop and carries
            // setDomain(key.domain), a later key with the same domain finds it by index and adds
            // to it instead of creating a duplicate.
            int domain_index = indexOfDomain(key.domain, appDomains);
            if (domain_index == -1) {
                appDomain = new AcctDomain();
                appDomain.setType("(d) ");
                appDomain.setUrl(key.domain);
                domainIsNew = true;
            } else {
                appDomain = appDomains.get(domain_index);
            }
            appDomain.setDomain(key.domain);
            for (AggregatedStatistic stat : domainAggregatedStats.get(key)) {
                // Each statistic's sent plus received bytes form the inbound total; the other
                // aggregate fields are added one to one onto the row counters named in the calls
                // below.
                appDomain.incrementBytesInTotal(stat.bytesSent + stat.bytesReceived);
                appDomain.incrementBytesOutTotal(stat.setupTime + stat.responseTime);
                appDomain.incrementRequests(stat.requestCount);
                appDomain.incrementRequestsFromCache(stat.nonZeroCount);
                appDomain.incrementOriginalContentLengthFromNetwork(stat.maxTransferTime);
                appDomain.incrementCompressedContentLengthFromNetwork(stat.sumTransferTime);
                appDomain.incrementCompressedRequestsTotal(stat.cacheHitCount);
                appDomain.incrementForwardedRequestsTotal(stat.tunnelCount);
                appDomain.incrementCompressedRequestsLargerThanOriginal(stat.slowCount);
                appDomain.incrementRequestsThrottled(stat.retryCount);
                appDomain.incrementVideoSavings(stat.signalSum);
                // Example: 400 bytes sent and 600 received under a WIFI key add 1000 to the WIFI
                // bytes and 600 to the WIFI cache bytes; null or other types go to the Other
                // counters.
                ConnectionType t = key.connectionType;
                if (t == ConnectionType.WIFI) {
                    appDomain.incrementBytesInWifi(stat.bytesSent + stat.bytesReceived);
                    appDomain.incrementBytesInWifiCache(stat.bytesReceived);
                } else if (t == ConnectionType.CELLULAR) {
                    appDomain.incrementBytesInCellular(stat.bytesSent + stat.bytesReceived);
                    appDomain.incrementBytesInCellularCache(stat.bytesReceived);
                } else if (t == ConnectionType.ROAMING) {
                    appDomain.incrementBytesInRoaming(stat.bytesSent + stat.bytesReceived);
                    appDomain.incrementBytesInRoamingCache(stat.bytesReceived);
                } else {
                    appDomain.incrementBytesInOther(stat.bytesSent + stat.bytesReceived);
                    appDomain.incrementBytesInOtherCache(stat.bytesReceived);
                }

                // Tunnelled keys add only to the SSL total; the cache and cachable counters in the
                // else branch are updated just for non-tunnelled keys.
                if (key.tunnelled) {
                    appDomain.incrementBytesSSL(stat.bytesSent + stat.bytesReceived);
                } else {
                    appDomain.incrementBytesNonSSL(stat.bytesSent + stat.bytesReceived);
                    appDomain.incrementBytesCache(stat.bytesReceived + stat.responseTime);
                    appDomain.incrementBytesOutFromCache(stat.responseTime);
                    appDomain.incrementBytesInFromCache(stat.bytesReceived);
                    // Among non-tunnelled keys, cacheable ones also feed the cachable inbound and
                    // outbound bytes and the cachable request count.
                    if (key.cacheable) {
                        appDomain.incrementBytesInCachable(stat.bytesSent + stat.bytesReceived);
                        appDomain.incrementBytesOutCachable(stat.setupTime + stat.responseTime);
                        appDomain.incrementRequestsCachable(stat.requestCount);
                    }
                }
                // Chunk-processed keys add the sent bytes and the request count to the chunk
                // counters, independent of the tunnel and cacheable flags.
                if (key.bytesInFromNetworkChunkedProcessed) {
                    appDomain.incrementBytesInFromNetworkChunkedProcessed(stat.bytesSent);
                    appDomain.incrementResponsesChunkedProcessed(stat.requestCount);
                }

                // Connection counts and durations are added for every statistic whatever the key's
                // flags.
                appDomain.incrementOpenConnectionCount(stat.durationCount);
                appDomain.incrementOpenConnectionDuration(stat.durationTotal);
            }
            if (domainIsNew) {
                appDomains.add(appDomain);
            }
        }
        return appDomains;
    }

    /**
     * Marks existing rows as top domains and attaches repeat-cacheable and tracked-resource byte
     * totals; a domain gets them only if it is in the repeat-bytes result, among the top sites
     * returned for the configured limit, and already has a row, and nothing is appended.
     */
    public List<AcctDomain> collectTrackedResources(List<AcctDomain> appDomains) {
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        try {
            ((BaseDao) daltaVelSource).openDatabase();
            try {
                ((BaseDao) trackedResourceSource).openDatabase();
                try {
                    // Read from the global configuration and passed to getSummaries as the
                    // top-site limit.
                    int topSiteLimit = global.getDataUsageResourceTrackingTopSiteLimit();
                    List<StampedValue> topSites = ((DomainTotalStatisticDao) daltaVelSource)
                            .getSummaries(topSiteLimit);
                    List<ByteTally> repeatBytesList = ((ResourceStatisticDao) trackedResourceSource)
                            .queryRepeatBytes(1, 0L);
                    RowContext database = ((ResourceStatisticDao) trackedResourceSource).database;
                    // Sums inbound bytes per domain over the whole resource_statistic table; the
                    // empty argument array fits a query with no placeholders.
                    List<UsageRow> siteList = ((SqliteDatabase) database)
                            .queryList("select domain, sum(bytes_in) as bytes_in from resource_statistic group by domain",
                                    EmptyStringArrays.EMPTY, new ResourceStatisticDao.ResourceBytesMapper(), false);
                    for (ByteTally b : repeatBytesList) {
                        // Membership is tested by a linear scan of topSites with exact string
                        // equality.
                        if (containsTopDomain(b.key, topSites)) {
                            // Uses the same domain-or-URL matching as collectAggregatedDomains, so
                            // a URL-matched account row can also be marked.
                            int domainIndex = indexOfDomain(b.key, appDomains);
                            if (domainIndex != -1) {
                                AcctDomain appDomain = appDomains.get(domainIndex);
                                appDomain.setTopDomain(true);
                                appDomain.setRepeatCacheableBytes(b.bytes);
                                UsageRow trackedDomainRow = findTrackedDaltaVel(b.key, siteList);
                                // A domain without a site total keeps its tracked-resource bytes
                                // unchanged while still being marked as a top domain.
                                if (trackedDomainRow != null) {
                                    appDomain.setTrackedResourceBytes(trackedDomainRow.bytesIn);
                                }
                            }
                        }
                    }
                } finally {
                    ((BaseDao) trackedResourceSource).checkDatabase();
                }
            } finally {
                ((BaseDao) daltaVelSource).checkDatabase();
            }
        } catch (SQLException e) {
            logger.error("Gathering stats for TrackedResourceDataSource", e);
        }
        return appDomains;
    }

    /**
     * Merges usage records into rows keyed by stat source and create date and, with per-site
     * showing on, also by referer domain; an unmatched record creates a row copied from it,
     * including region, connection and id fields, while a matched record only adds to the
     * counters.
     */
    public void addStatsToDomains(List<UsageRecord> userStats, List<AcctDomain> appDomains,
                                  int month, List<Long> dateRange) {
        // Read once per call, so every record in one batch is matched under the same rule.
        boolean perSite = preferences.getBoolean(MelvinorPreference.GUI_PER_SITE_SHOWING);
        AcctDomain matchingDomain;
        for (UsageRecord stats : userStats) {
            matchingDomain = findMatchingDomain(stats, appDomains, perSite);
            if (matchingDomain == null) {
                AcctDomain appDomain = new AcctDomain();
                appDomain.setRefererDomain(stats.getRefererDomain());
                appDomain.setStatSource(stats.getStatSource());
                appDomain.setOptimizationLevel(stats.getOptimizationLevel());
                appDomain.setServerRegionHost(stats.getServerRegionHost());
                appDomain.setServerRegionPort(stats.getServerRegionPort());
                appDomain.setBytesCache(stats.getBytesFromCacheTotal());
                appDomain.setBytes(stats.getBytesTotal());
                appDomain.setCachedRequestTime(stats.getCachedRequestTime());
                appDomain.setNonCachedRequestTime(stats.getNonCachedRequestTime());
                appDomain.setConnectionType(stats.getConnectionType());
                appDomain.setCreateDate(stats.getCreateDate());
                appDomain.set_id(stats.getId());
                appDomain.setOriginalContentLengthFromNetwork(stats
                        .getOriginalContentLengthFromNetwork());
                appDomain.setCompressedContentLengthFromNetwork(stats
                        .getCompressedContentLengthFromNetwork());
                appDomain.setBytesInEncrypted(stats.getBytesInEncrypted());
                appDomain.setBytesOutEncrypted(stats.getBytesOutEncrypted());
                appDomain.setBytesInNonEncrypted(stats.getBytesInNonEncrypted());
                appDomain.setBytesOutNonEncrypted(stats.getBytesOutNonEncrypted());
                appDomain.setRequestsThrottled(stats.getRequestsThrottled());
                appDomain.setVideoSavings(stats.getVideoSavings());
                appDomain.setSecuredWifiSessions(stats.getSecuredWifiSessionCount());
                appDomain.setUnSecuredWifiSessions(stats.getUnsecuredWifiSessionCount());
                appDomains.add(appDomain);
            } else {
                // Merged rows keep the region, connection type, create date and id of the record
                // that created them; only the counters accumulate.
                matchingDomain.incrementBytesCache(stats.getBytesFromCacheTotal());
                matchingDomain.incrementBytes(stats.getBytesTotal());
                matchingDomain.incrementOriginalContentLengthFromNetwork(stats
                        .getOriginalContentLengthFromNetwork());
                matchingDomain.incrementCompressedContentLengthFromNetwork(stats
                        .getCompressedContentLengthFromNetwork());
                matchingDomain.incrementBytesInEncrypted(stats.getBytesInEncrypted());
                matchingDomain.incrementBytesOutEncrypted(stats.getBytesOutEncrypted());
                matchingDomain.incrementBytesInNonEncrypted(stats.getBytesInNonEncrypted());
                matchingDomain.incrementBytesOutNonEncrypted(stats.getBytesOutNonEncrypted());
                matchingDomain.incrementNonCachedRequestTime(stats
                        .getNonCachedRequestTime());
                matchingDomain.incrementCachedRequestTime(stats.getCachedRequestTime());
                matchingDomain.incrementRequestsThrottled(stats.getRequestsThrottled());
                matchingDomain.incrementVideoSavings(stats.getVideoSavings());
                matchingDomain.incrementSecuredWifiSessions(stats.getSecuredWifiSessionCount());
                matchingDomain.incrementUnSecuredWifiSessions(stats.getUnsecuredWifiSessionCount());
            }
            // Called after every record, new or merged, so subclasses see each record exactly once
            // together with its window index.
            addDomainDetails(appDomains, month, stats, dateRange, perSite);
        }
    }

    /**
     * Returns the index of the first row whose stat source equals source, or -1 when none does or
     * the list is empty; rows with a null stat source are skipped, so for sources [null, "x", "y"]
     * and "y" the result is 2.
     */
    public int indexOfStatSource(String source, List<AcctDomain> appDomains) {
        int statSourceIndex = 0;
        boolean matchFound = false;

        for (AcctDomain d : appDomains) {
            if (d.getStatSource() != null && d.getStatSource().equals(source)) {
                matchFound = true;
                break;

            } else {
                statSourceIndex++;
            }
        }
        if (!matchFound) {
            statSourceIndex = -1;
        }
        return statSourceIndex;
    }

    /**
     * Returns the index of the first row that either has exactly this domain or whose URL matches
     * it through UrlMatcher, or -1 when none does; the exact domain test is tried first for each
     * row.
     */
    public int indexOfDomain(String domain, List<AcctDomain> appDomains) {
        int statSourceIndex = 0;
        boolean matchFound = false;

        for (AcctDomain d : appDomains) {
            if (d.getDomain() != null && d.getDomain().equals(domain)) {
                matchFound = true;
                if (logger.isDebugEnabled())
                    logger.debug("Found Domain match (Domain): " + domain);
                break;

            } else {

                if (UrlMatcher.matchesDomain(d.getUrl(),
                        domain.contains("://") ? domain : "http://" + domain)) {
                    matchFound = true;
                    if (logger.isDebugEnabled())

                        logger.debug("Found Domain match (URL): " + d.getUrl());
                    break;

                }
                statSourceIndex++;
            }
        }
        if (!matchFound) {
            statSourceIndex = -1;
        }
        return statSourceIndex;
    }

    /**
     * Linear search for the first site row whose name equals domain exactly; null when absent,
     * which the caller treats as having no tracked bytes.
     */
    public UsageRow findTrackedDaltaVel(String domain, List<UsageRow> siteList) {
        for (UsageRow row : siteList) {
            if (row.name.equals(domain)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Subclass hook called once per record by addStatsToDomains; month is the window index i and
     * dateRange holds every window boundary, so window i runs from dateRange[i] to dateRange[i +
     * 1].
     */
    public abstract void addDomainDetails(List<AcctDomain> appDomains, int month,
                                          UsageRecord stats, List<Long> dateRange, boolean perSite);

    /**
     * Returns the first row with the same stat source and create date and, with perSite, the same
     * referer domain; null stats, or no such row, give null so the caller creates a new row.
     */
    public AcctDomain findMatchingDomain(UsageRecord stats, List<AcctDomain> appDomains, boolean perSite) {
        if (stats == null) {
            return null;
        }
        for (AcctDomain d : appDomains) {
            if (d.getStatSource().equals(stats.getStatSource())
                    && d.getCreateDate() == stats.getCreateDate() &&
                    //with per-site showing the referer domain has to match as well
                    (!perSite || d.getRefererDomain().equals(stats.getRefererDomain()))) {
                return d;
            }
        }
        return null;
    }

    /**
     * Builds a list of time boundaries from an anchor derived from the oldest user record, or from
     * now when there are none, up to an end computed by the same helper, then reads both user and
     * request records for each consecutive pair of boundaries and merges them into domains.
     */
    public void gatherTopSavers(List<AcctDomain> domains) {
        List<Long> dateRanges = new ArrayList<Long>();
        try {
            ((BaseDao) requestDataSource).openDatabase();
            try {
                ((BaseDao) userDataSource).openDatabase();
                try {
                    // All user records from time 0 to now are listed here only to take the first
                    // one's create date as the starting anchor.
                    List<UsageRecord> userStats = userDataSource.listRange(0L,
                            System.currentTimeMillis());
                    long start, end;
                    if (userStats != null && userStats.size() > 0) {
                        start = Utils.adjustedTimeMillis(
                                new Date(userStats.get(0).getCreateDate()),
                                -2,
                                0, 0, 0,
                                0, 0, 0);
                        end = Utils.adjustedTimeMillis(null,
                                1,
                                0,
                                0,
                                23,
                                59,
                                59,
                                999);
                    } else {
                        start = Utils.adjustedTimeMillis(null,
                                -2,
                                0, 0, 0, 0, 0, 0);

                        end = Utils.adjustedTimeMillis(null,
                                0,
                                0,
                                0, 23,
                                59, 59, 999);
                    }
                    // Each boundary is appended before start advances, so the first start is
                    // included and the loop stops once the next value exceeds end; the helper has
                    // to move start forward for the loop to finish.
                    while (start <= end) {
                        dateRanges.add(start);
                        start = Utils.adjustedTimeMillis(new Date(start),
                                1,
                                0, 0, 23, 59, 59, 999);
                    }
                    // N boundaries give N - 1 windows, the last boundary only closing the previous
                    // window; both sources feed the same list, so a user record and a request
                    // record with equal source and date merge into one row.
                    for (int i = 0; i < dateRanges.size() - 1; i++) {
                        userStats = userDataSource.listBetween(dateRanges.get(i),
                                dateRanges.get(i + 1));
                        // The window index i is passed through as the month argument that
                        // addDomainDetails receives.
                        addStatsToDomains(userStats, domains, i, dateRanges);
                        List<UsageRecord> monthlyStats = requestDataSource
                                .listBetween(dateRanges.get(i),
                                        dateRanges.get(i + 1));

                        addStatsToDomains(monthlyStats, domains, i, dateRanges);
                    }
                } finally {
                    ((BaseDao) userDataSource).checkDatabase();
                }
            } finally {
                ((BaseDao) requestDataSource).checkDatabase();
            }
        } catch (SQLException e) {
            logger.error("Gather all top savers error", e);
        }
    }

    /**
     * Reads request records from the start given by the helper with startDay -1 and zeroed time
     * fields up to now, merges them and returns them sorted by SavingsComparator.
     */
    public List<AcctDomain> getDailyTopSavers() {
        List<AcctDomain> appDomains = new ArrayList<AcctDomain>();
        int startDay = -1;
        long dailyStart = Utils.adjustedTimeMillis(null, null, null, startDay,
                0, 0, 0, 0);

        long dailyEnd = System.currentTimeMillis();

        try {
            ((BaseDao) requestDataSource).openDatabase();
            try {
                gatherTopSaversFromUserStats(requestDataSource, appDomains, dailyStart,
                        dailyEnd);
            } finally {
                ((BaseDao) requestDataSource).checkDatabase();

            }
        } catch (SQLException e) {
            // a failed read leaves the list empty
        }
        return appDomains;
    }

    /**
     * Five boundaries, four helper month offsets from -4 to -1 with zeroed time fields and then
     * the current time, give four windows whose records are merged with index i; the result is not
     * sorted.
     */
    public List<AcctDomain> getMonthlyTopSavers() {
        List<Long> timeRangeList = new ArrayList<>();
        timeRangeList.add(Utils.adjustedTimeMillis(null, null, -4, null, 0, 0, 0, 0));
        timeRangeList.add(Utils.adjustedTimeMillis(null, null, -3, null, 0, 0, 0, 0));
        timeRangeList.add(Utils.adjustedTimeMillis(null, null, -2, null, 0, 0, 0, 0));
        timeRangeList.add(Utils.adjustedTimeMillis(null, null, -1, null, 0, 0, 0, 0));
        timeRangeList.add(System.currentTimeMillis());
        long monthlyStart, monthlyEnd;
        List<AcctDomain> appDomains = new ArrayList<AcctDomain>();
        try {
            ((BaseDao) requestDataSource).openDatabase();
            try {
                List<UsageRecord> monthlyStats;
                // Four iterations cover the boundary pairs (0,1), (1,2), (2,3) and (3, now).
                for (int i = 0; i < timeRangeList.size() - 1; i++) {
                    monthlyStart = timeRangeList.get(i);
                    monthlyEnd = timeRangeList.get(i + 1);
                    monthlyStats = requestDataSource.listBetween(monthlyStart, monthlyEnd);

                    addStatsToDomains(monthlyStats, appDomains, i, timeRangeList);
                }
            } finally {
                ((BaseDao) requestDataSource).checkDatabase();
            }
        } catch (SQLException e) {
            logger.error("Gather monthly top savers error", e);
        }
        return appDomains;
    }

    /**
     * Counts records in the request and user stores from the start derived from days up to now and
     * returns their sum; if either count fails the result is 0, not a partial sum, so 120 request
     * records plus a failing user count give 0.
     */
    public long getRequestsScanned(int days) {
        long requestsScanned = 0;
        try {
            ((BaseDao) requestDataSource).openDatabase();
            try {
                // days is negated and passed in the same position as the day offsets used by the
                // weekly and daily methods, with zeroed time fields.
                requestsScanned = requestDataSource.countRange(Utils.adjustedTimeMillis(null, null, null, -days, 0, 0, 0, 0), System.currentTimeMillis());

            } finally {
                ((BaseDao) requestDataSource).checkDatabase();
            }


        } catch (SQLException e) {
            logger.error("Error getting requests scanned", e);
            return 0;
        }
        try {
            ((BaseDao) userDataSource).openDatabase();
            try {
                requestsScanned += userDataSource.countRange(Utils.adjustedTimeMillis(null, null, null, -days, 0, 0, 0, 0), System.currentTimeMillis());

            } finally {
                ((BaseDao) userDataSource).checkDatabase();
            }


        } catch (SQLException e) {
            logger.error("Error getting requests scanned", e);
            return 0;
        }
        return requestsScanned;
    }

    /**
     * Same merge rules as addStatsToDomains for a single window, but without addDomainDetails or
     * the region and connection fields; it does not open or release dataSource itself, so
     * getDailyTopSavers brackets the call.
     */
    public void gatherTopSaversFromUserStats(MailStore dataSource, List<AcctDomain> appDomains, long savingsStart, long savingsEnd) {
        AcctDomain matchingDomain;
        boolean perSite = preferences.getBoolean(MelvinorPreference.GUI_PER_SITE_SHOWING);
        try {
            List<UsageRecord> savingsStats = dataSource.listBetween(savingsStart, savingsEnd);
            for (UsageRecord stats : savingsStats) {
                matchingDomain = findMatchingDomain(stats, appDomains, perSite);
                if (matchingDomain == null) {
                    AcctDomain appDomain = new AcctDomain();
                    appDomain.setStatSource(stats.getStatSource());
                    appDomain.setRefererDomain(stats.getRefererDomain());
                    appDomain.setBytesCache(stats.getBytesFromCacheTotal());
                    appDomain.setBytes(stats.getBytesTotal());
                    appDomain.setCreateDate(stats.getCreateDate());
                    appDomain.setCachedRequestTime(stats.getCachedRequestTime());
                    appDomain.setNonCachedRequestTime(stats
                            .getNonCachedRequestTime());
                    appDomain.set_id(stats.getId());
                    appDomain.setOriginalContentLengthFromNetwork(stats
                            .getOriginalContentLengthFromNetwork());
                    appDomain.setCompressedContentLengthFromNetwork(stats
                            .getCompressedContentLengthFromNetwork());
                    appDomain.setBytesInEncrypted(stats.getBytesInEncrypted());
                    appDomain.setBytesOutEncrypted(stats.getBytesOutEncrypted());
                    appDomain.setBytesInNonEncrypted(stats.getBytesInNonEncrypted());
                    appDomain.setBytesOutNonEncrypted(stats.getBytesOutNonEncrypted());
                    appDomain.setRequestsThrottled(stats.getRequestsThrottled());
                    appDomain.setVideoSavings(stats.getVideoSavings());
                    appDomain.setSecuredWifiSessions(stats.getSecuredWifiSessionCount());
                    appDomain.setUnSecuredWifiSessions(stats.getUnsecuredWifiSessionCount());
                    appDomains.add(appDomain);
                } else {
                    matchingDomain.incrementBytesCache(stats.getBytesFromCacheTotal());
                    matchingDomain.incrementBytes(stats.getBytesTotal());
                    matchingDomain.incrementOriginalContentLengthFromNetwork(stats
                            .getOriginalContentLengthFromNetwork());
                    matchingDomain.incrementCompressedContentLengthFromNetwork(stats
                            .getCompressedContentLengthFromNetwork());
                    matchingDomain.incrementBytesInEncrypted(stats.getBytesInEncrypted());
                    matchingDomain.incrementBytesOutEncrypted(stats.getBytesOutEncrypted());
                    matchingDomain.incrementBytesInNonEncrypted(stats.getBytesInNonEncrypted());
                    matchingDomain.incrementBytesOutNonEncrypted(stats.getBytesOutNonEncrypted());
                    matchingDomain.incrementNonCachedRequestTime(stats
                            .getNonCachedRequestTime());
                    matchingDomain.incrementCachedRequestTime(stats.getCachedRequestTime());
                    matchingDomain.incrementRequestsThrottled(stats.getRequestsThrottled());
                    matchingDomain.incrementVideoSavings(stats.getVideoSavings());
                    matchingDomain.incrementSecuredWifiSessions(stats.getSecuredWifiSessionCount());
                    matchingDomain.incrementUnSecuredWifiSessions(stats.getUnsecuredWifiSessionCount());
                }
            }
        } catch (SQLException e) {
            logger.error("Gather top savers from userStats", e);
        }
        // Runs after the try block, so a failed read still leaves whatever rows were built sorted
        // in descending order of the comparator key.
        Collections.sort(appDomains, new SavingsComparator());
    }

    /**
     * Eight boundaries, seven helper day offsets from -6 to 0 with zeroed time fields and then the
     * current time, give seven windows with indexes 0 to 6; the result is not sorted and a failure
     * is logged as a warning.
     */
    public List<AcctDomain> getWeeklyTopSavers() {
        List<Long> dateRanges = new ArrayList<Long>();
        dateRanges.add(Utils.adjustedTimeMillis(null, null, null, -6, 0, 0, 0, 0));
        dateRanges.add(Utils.adjustedTimeMillis(null, null, null, -5, 0, 0, 0, 0));
        dateRanges.add(Utils.adjustedTimeMillis(null, null, null, -4, 0, 0, 0, 0));
        dateRanges.add(Utils.adjustedTimeMillis(null, null, null, -3, 0, 0, 0, 0));
        dateRanges.add(Utils.adjustedTimeMillis(null, null, null, -2, 0, 0, 0, 0));
        dateRanges.add(Utils.adjustedTimeMillis(null, null, null, -1, 0, 0, 0, 0));
        dateRanges.add(Utils.adjustedTimeMillis(null, null, null, 0, 0, 0, 0, 0));
        dateRanges.add(System.currentTimeMillis());

        List<UsageRecord> weeklyStats = null;
        List<AcctDomain> appDomains = new ArrayList<AcctDomain>();

        try {
            ((BaseDao) requestDataSource).openDatabase();
            try {
                for (int i = 0; i < dateRanges.size() - 1; i++) {
                    weeklyStats = requestDataSource.listBetween(
                            dateRanges.get(i), dateRanges.get(i + 1));
                    addStatsToDomains(weeklyStats, appDomains, i, dateRanges);
                }
            } finally {
                ((BaseDao) requestDataSource).checkDatabase();
            }
        } catch (SQLException e) {
            logger.warn("Error getting stats: ", e);
        }
        return appDomains;
    }

    /**
     * Returns the boosted and total byte figures from the request store for the range from the
     * start derived from days up to now; a null days passes a null offset to the helper, and a
     * failure returns null, so callers must check before calling getPerformanceIncrease.
     */
    public BoostedBytesTotals getBoostedBytesTotals(Integer days) {
        try {
            ((BaseDao) requestDataSource).openDatabase();
            try {
                Integer test = null;
                if(days != null)
                    test = -days;
                // minRange supplies the boosted figure and sumRange the total, each given a start
                // computed by the same helper call and the current time.
                long boostedBytes = requestDataSource.minRange(Utils.adjustedTimeMillis(null, null, null, test, 0, 0, 0, 0), System.currentTimeMillis());
                long totalBytes = requestDataSource.sumRange(Utils.adjustedTimeMillis(null, null, null, test, 0, 0, 0, 0), System.currentTimeMillis());
                logger.warn("DTSTAT: days: {} boostedBytes: {} totalBytes: {}", days, boostedBytes, totalBytes);
                return new BoostedBytesTotals(boostedBytes, totalBytes);
            } finally {
                ((BaseDao) requestDataSource).checkDatabase();
            }


        } catch (SQLException e) {
            logger.error("Error getting total Boosted bytes", e);
            return null;
        }
    }

    /**
     * Exact, case-sensitive comparison against each top-site value; an empty list gives false.
     */
    public boolean containsTopDomain(String domain, List<StampedValue> topSites) {
        for (StampedValue s : topSites) {
            if (s.value.equals(domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the two byte figures read by getBoostedBytesTotals; both are final and set only in the
     * constructor.
     */
    public static class BoostedBytesTotals {
        public final long boostedBytes;
        public final long totalBytes;

        public BoostedBytesTotals(long boostedBytes, long totalBytes) {
            this.boostedBytes = boostedBytes;
            this.totalBytes = totalBytes;
        }

        /**
         * Returns boosted bytes as a percentage of total bytes, or 0 when either figure is 0,
         * which also rules out division by zero; 250 boosted of 1000 total gives 25.0.
         */
        public double getPerformanceIncrease() {
            if (totalBytes == 0 || boostedBytes == 0) {
                return 0;
            }
            // Both operands are cast to float before dividing, so the ratio has float precision
            // before being widened to double.
            double performanceIncrease = (((float) boostedBytes / (float) totalBytes) * 100);
            logger.warn("DTSTAT: PerformanceIncrease: {}", performanceIncrease);

            return performanceIncrease;
        }
    }

    /**
     * Orders rows in descending order of total savings when totalSavingsMode is set and of total
     * bytes otherwise; comparing b to a reverses the natural order, so a row with 500 sorts before
     * one with 200. Non-static so it can read the outer instance's mode.
     */
    public class SavingsComparator implements Comparator {
        @Override
        public int compare(final Object o, final Object p) {
            AcctDomain a = (AcctDomain) o;
            AcctDomain b = (AcctDomain) p;
            Long aValue = (totalSavingsMode ? a.getTotalSavings()
                    : a.getBytes());
            Long bValue = (totalSavingsMode ? b.getTotalSavings()
                    : b.getBytes());
            return bValue.compareTo(aValue);
        }
    }

    /**
     * Used only for its side effect: every file the lister offers adds its length to the row's
     * directory size, and returning false keeps every file out of the listing result.
     */
    public class AcctDirectorySizeFilter implements FileFilter {
        public AcctDomain domain;

        public AcctDirectorySizeFilter(AcctDomain domain) {
            this.domain = domain;
        }

        @Override
        public boolean accept(final File pathname) {
            domain.incrementAcctDirectorySize(pathname.length());
            return false;

        }
    }
}
