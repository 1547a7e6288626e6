package app.client;

import app.cache.sqlstore.DomainStatisticDao;
import app.cache.sqlstore.DomainStatisticDao2;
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

/**
 * Every store is created lazily on first request and then reused. One lock guards all of them, so
 * a slow constructor blocks every other getter.
 */
public class RepositoriesImpl implements Repositories {
    public final Object lock = new Object();
    public final DatabaseHelperHolder holder;
    public final Clock clock;
    public final StatsPreferences statsPreferences;
    public final PreferenceService preferenceService;
    public Marker accounts;
    public MessageTable folders;
    public Transaction labels;
    public Index messageIndex;
    public Mutator threads;
    public ResourceStatisticReader attachments;
    public MailStore contacts;
    public Sync settings;
    public Batch syncState;
    public MailStore drafts;
    public Cursorable search;

    public RepositoriesImpl(Clock clock, DatabaseHelperHolder holder,
                            StatsPreferences statsPreferences,
                            PreferenceService preferenceService) {

        // Clock, statsPreferences and preferenceService are kept only for the stores that need
        // them.
        this.clock = clock;
        this.holder = holder;
        this.statsPreferences = statsPreferences;
        this.preferenceService = preferenceService;
    }

    @Override
    public Marker getAccounts() {
        synchronized (lock) {
            if (accounts == null) {
                // accounts is backed by WifiSessionDao; the field and getter names do not describe
                // the stored data.
                accounts = new WifiSessionDao(holder);
            }
            return accounts;
        }
    }

    @Override
    public MessageTable getFolders() {
        synchronized (lock) {
            if (folders == null) {
                folders = new DomainStatisticDao2(holder);
            }
            return folders;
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
    public Index getMessageIndex() {
        synchronized (lock) {
            if (messageIndex == null) {
                // Uses DomainStatisticDao, not the DomainStatisticDao2 used for folders.
                messageIndex = new DomainStatisticDao(holder);
            }
            return messageIndex;
        }
    }

    @Override
    public Mutator getThreads() {
        synchronized (lock) {
            if (threads == null) {
                threads = new ServerQuotaStore(holder);
            }
            return threads;
        }
    }

    @Override
    public ResourceStatisticReader getAttachments() {
        synchronized (lock) {
            if (attachments == null) {
                attachments = new ResourceStatisticDao(holder);
            }
            return attachments;
        }
    }

    @Override
    public MailStore getContacts() {
        synchronized (lock) {
            if (contacts == null) {
                // contacts and drafts share the MailStore interface but are backed by different
                // tables.
                contacts = new UserStatisticsDao(holder);
            }
            return contacts;
        }
    }

    @Override
    public Sync getSettings() {
        synchronized (lock) {
            if (settings == null) {
                settings = new ResponseHashStore(holder);
            }
            return settings;
        }
    }

    @Override
    public Batch getSyncState() {
        synchronized (lock) {
            if (syncState == null) {
                syncState = new NetworkAccessPointDao(holder);
            }
            return syncState;
        }
    }

    @Override
    public MailStore getDrafts() {
        synchronized (lock) {
            if (drafts == null) {
                // The only store that takes the clock and the stats preferences.
                drafts = new MonthlyStatisticsTable(clock, holder, statsPreferences);
            }
            return drafts;
        }
    }

    @Override
    public Cursorable getSearch() {
        synchronized (lock) {
            if (search == null) {
                // The only store that takes the preference service.
                search = new LicenseDao(holder, preferenceService);
            }
            return search;
        }
    }
}
