/*
 * Creates each repository store on first request and returns the same instance on later calls.
 * Each getter does its null check and assignment under one shared lock, so concurrent first calls
 * build a single store. Every store is built over the shared DatabaseHelperHolder; the monthly
 * statistics store also receives the clock and stats preferences, and the search store the
 * preference service.
 */
package app.client;

import app.cache.sqlstore.DomainStatisticDao;
import app.cache.sqlstore.DomainTotalStatisticDao;
import app.cache.sqlstore.LicenseDao;
import app.cache.sqlstore.MonthlyStatisticsTable;
import app.cache.sqlstore.NetworkAccessPointDao;
import app.cache.sqlstore.ProductDao;
import app.cache.sqlstore.ResourceStatisticDao;
import app.cache.sqlstore.ResponseHashStore;
import app.cache.sqlstore.ServerQuotaStore;
import app.cache.sqlstore.StatsPreferences;
import app.cache.sqlstore.UserStatisticsDao;
import app.cache.sqlstore.WifiSessionDao;
import app.preferences.Clock;
import app.preferences.PreferenceService;

public class RepositoriesImpl implements Repositories {
    /**
     * One monitor for all eleven lazily built fields: a slow store constructor in one getter
     * delays every other getter until it returns.
     */
    public final Object lock = new Object();
    public final DatabaseHelperHolder holder;
    public final Clock clock;
    public final StatsPreferences statsPreferences;
    public final PreferenceService preferenceService;
    /**
     * Null until the matching getter first runs; these fields are read and written only inside the
     * getters' synchronized (lock) blocks.
     */
    public Marker wifiSessions;
    public MessageTable domainStatistics;
    public Transaction labels;
    public Index dailyDomainStatistics;
    public Mutator serverQuotas;
    public ResourceStatisticReader resourceStatistics;
    public MailStore userStatistics;
    public Sync responseHashes;
    public Batch networkAccessPoints;
    public MailStore monthlyStatistics;
    public Cursorable search;

    /**
     * Only keeps the collaborators and builds no store; clock and statsPreferences are used only
     * for monthly statistics, and preferenceService only for search.
     */
    public RepositoriesImpl(Clock clock, DatabaseHelperHolder holder,
                            StatsPreferences statsPreferences,
                            PreferenceService preferenceService) {

        this.clock = clock;
        this.holder = holder;
        this.statsPreferences = statsPreferences;
        this.preferenceService = preferenceService;
    }

    @Override
    public Marker getWifiSessions() {
        synchronized (lock) {
            // The null test and the assignment sit inside the same lock, so two threads arriving
            // first at once cannot each create a WifiSessionDao.
            if (wifiSessions == null) {
                wifiSessions = new WifiSessionDao(holder);
            }
            return wifiSessions;
        }
    }

    @Override
    public MessageTable getDomainStatistics() {
        synchronized (lock) {
            if (domainStatistics == null) {
                domainStatistics = new DomainTotalStatisticDao(holder);
            }
            return domainStatistics;
        }
    }

    @Override
    public Transaction getLabels() {
        synchronized (lock) {
            if (labels == null) {
                labels = new ProductDao(holder);
            }
            return labels;
        }
    }

    @Override
    public Index getDailyDomainStatistics() {
        synchronized (lock) {
            if (dailyDomainStatistics == null) {
                // Uses DomainStatisticDao, not the DomainTotalStatisticDao used for domainStatistics.
                dailyDomainStatistics = new DomainStatisticDao(holder);
            }
            return dailyDomainStatistics;
        }
    }

    @Override
    public Mutator getServerQuotas() {
        synchronized (lock) {
            if (serverQuotas == null) {
                serverQuotas = new ServerQuotaStore(holder);
            }
            return serverQuotas;
        }
    }

    @Override
    public ResourceStatisticReader getResourceStatistics() {
        synchronized (lock) {
            if (resourceStatistics == null) {
                resourceStatistics = new ResourceStatisticDao(holder);
            }
            return resourceStatistics;
        }
    }

    @Override
    public MailStore getUserStatistics() {
        synchronized (lock) {
            if (userStatistics == null) {
                // userStatistics and monthlyStatistics share the MailStore interface but are backed
                // by different tables.
                userStatistics = new UserStatisticsDao(holder);
            }
            return userStatistics;
        }
    }

    @Override
    public Sync getResponseHashes() {
        synchronized (lock) {
            if (responseHashes == null) {
                responseHashes = new ResponseHashStore(holder);
            }
            return responseHashes;
        }
    }

    @Override
    public Batch getNetworkAccessPoints() {
        synchronized (lock) {
            if (networkAccessPoints == null) {
                networkAccessPoints = new NetworkAccessPointDao(holder);
            }
            return networkAccessPoints;
        }
    }

    @Override
    public MailStore getMonthlyStatistics() {
        synchronized (lock) {
            if (monthlyStatistics == null) {
                // The only store built with a clock and the stats preferences in addition to the
                // holder.
                monthlyStatistics = new MonthlyStatisticsTable(clock, holder, statsPreferences);
            }
            return monthlyStatistics;
        }
    }

    @Override
    public Cursorable getSearch() {
        synchronized (lock) {
            if (search == null) {
                // Search is backed by a LicenseDao, which also takes the preference service.
                search = new LicenseDao(holder, preferenceService);
            }
            return search;
        }
    }
}
