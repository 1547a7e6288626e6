package app.cache.handler;

import agent.accounts.AccountManager;
import agent.console.PostLogScheduler;
import agent.console.StatisticsCollector;
import app.account.ServiceDescriptor;
import app.account.match.AccountMatchMarker;
import app.account.match.CachedIdsResetListener;
import app.agent.CacheStore;
import app.agent.DynamicCacheAllocator;
import app.cache.CacheDirectories;
import app.cache.LazyPreferences;
import app.cache.PreferencesProvider;
import app.cache.RecentUrlCache;
import app.cache.config.CacheFilePair;
import app.cache.config.CacheFileProvider;
import app.cache.config.CacheFileResolver;
import app.cache.config.CacheKeySet;
import app.cache.config.CacheReadHandlerFactory;
import app.cache.config.CacheRequestRegistry;
import app.cache.config.CacheRequestRegistry.CacheRequestHandle;
import app.cache.config.ConnectionStateManager;
import app.cache.config.FileBody;
import app.cache.config.ReloadWindow;
import app.cache.files.LastModifiedLookup;
import app.cache.request.OpenCacheRequest;
import app.cache.stats.CacheCounters;
import app.cache.stats.CacheStatsConfig;
import app.cache.stats.CacheStatsFactory;
import app.cache.stats.CacheStatsProvider;
import app.cache.stats.CacheStatsSession;
import app.cache.stats.CacheStatsTask;
import app.client.Sync;
import app.preferences.PreferenceService;

import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.manager.statistics.StatisticResult;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;

/**
 * The cache engine built by AbstractCacheManager.createCache: looks up the account of a proxied
 * request, runs the request handler CacheReadHandlerFactory picks for it, and keeps the
 * open handles through which the proxy writes a fetched response into the cache and reads a cached
 * one back.
 */
public class CacheEngine implements ProxyContext {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(CacheEngine.class.getSimpleName());

    public final ConnectionStateManager context;
    public final AccountManager accountManager;
    public final AccountMatchMarker accountLookup;
    public final PreferencesProvider preferencesCache;
    public final Sync responseHashSource;
    public final DynamicCacheAllocator settings;
    public final CacheFileProvider responseCache;
    public final CachedIdsResetListener cachedIds;
    public final CacheKeySet keySet;
    public final StatisticsCollector statisticsCollector;
    public final Random random;
    public final PreferenceService preferences;
    public final ServiceDescriptor serviceDescriptor;
    public final CacheStore cacheUsage;
    public final CacheStatsProvider statsProvider;
    public final CacheStatsSession store;
    public final CacheRequestRegistry cacheHandles = new CacheRequestRegistry();
    public final ReloadWindow reloadWindow = new ReloadWindow(true);
    public final CacheCounters counters = new CacheCounters();
    public final RecentUrlCache recentUrls = new RecentUrlCache();
    public final CacheReadHandlerFactory handlerFactory = new CacheReadHandlerFactory();
    public volatile boolean maintenanceMode;

    public CacheEngine(ConnectionStateManager context, AccountManager accountManager, AccountMatchMarker accountLookup,
            PreferencesProvider preferencesCache, Sync responseHashSource, DynamicCacheAllocator settings,
            CacheFileProvider responseCache, CachedIdsResetListener cachedIds, CacheKeySet keySet,
            StatisticsCollector statisticsCollector, Random random, PreferenceService preferences,
            ServiceDescriptor serviceDescriptor, LastModifiedLookup files, PostLogScheduler sampler,
            CacheStatsFactory statsFactory, CacheStore cacheUsage) {
        this.context = context;
        this.accountManager = accountManager;
        this.accountLookup = accountLookup;
        this.preferencesCache = preferencesCache;
        this.responseHashSource = responseHashSource;
        this.settings = settings;
        this.responseCache = responseCache;
        this.cachedIds = cachedIds;
        this.keySet = keySet;
        this.statisticsCollector = statisticsCollector;
        this.random = random;
        this.preferences = preferences;
        this.serviceDescriptor = serviceDescriptor;
        this.cacheUsage = cacheUsage;
        this.statsProvider = statsFactory == null ? null
                : (CacheStatsProvider) statsFactory.func(new CacheStatsConfig(context, preferencesCache));
        if (statsProvider != null) {
            context.pendingRequests.add(statsProvider);
        }
        this.store = new CacheStatsSession(this, settings, files, sampler);
    }

    /**
     * The cache files of a key: the response headers file and the body file in the account's
     * directory.
     */
    public static CacheFilePair openCacheFile(CacheFileProvider provider, Account account, String path, String url) {
        return ((CacheFileResolver) provider).resolveCacheFiles(account, path, url,
                CacheDirectories.getAccountDirectoryFor(account));
    }

    /** Measure-only mode: responses are fetched again every time and never served from the cache. */
    public static boolean isReadCacheNever(Preferences prefs) {
        return prefs.getReadCacheMode() == Preferences.CacheFreshnessOptions.NEVER;
    }

    /** Schedules the periodic statistics pass: cache space report and per-account results. */
    public void startStatisticsReporting() {
        long period = MoboConfigInstance.get().getGlobal().getBrowserStatsSummaryInterval() * 1000L;
        final CacheStatsTask task = new CacheStatsTask(store);
        synchronized (store) {
            store.scheduledFuture = CommonTaskScheduler.INSTANCE.schedule(new Runnable() {
                @Override
                public void run() {
                    task.run();
                    reportStatistics();
                }
            }, period, period);
        }
    }

    public void reportStatistics() {
        if (statsProvider == null || statisticsCollector == null) {
            return;
        }
        Map<String, StatisticResult> results = statsProvider.drainResults();
        if (results != null && !results.isEmpty()) {
            statisticsCollector.updateAccounts(new ArrayList<StatisticResult>(results.values()));
        }
    }

    public Preferences getPreferences() throws ObjectManagerException, NotFoundException {
        return ((LazyPreferences) preferencesCache).getPreferences();
    }

    @Override
    public DynamicCacheAllocator getSettings() {
        return settings;
    }

    /** Builds the response of an open handle from the header text the proxy received. */
    @Override
    public RangeConfig createResponse(long handle, String headersText, String url, String body) {
        try {
            CacheRequestHandle cache = cacheHandles.getHandle(handle);
            cache.response = new HttpResponse(headersText);
            cache.headerStore.writeBytes(headersText.getBytes(), false);
            counters.headerWrites.incrementAndGet();
            for (RequestEventListener listener : context.pendingRequests) {
                listener.onResponseReceived(handle, cache.response);
            }
            return new RangeConfig(0, headersText.length(), false, null, null, false);
        } catch (NotFoundException | ParseException | IOException e) {
            log.warn("Unable to store response headers: handle=" + Long.toHexString(handle), e);
            return null;
        }
    }

    @Override
    public AccountMatchMarker getDatabase() {
        return accountLookup;
    }

    /** Commits what was written for the handle: header and body files take their cache names. */
    @Override
    public void cancelRequest(long handle) {
        try {
            CacheRequestHandle cache = cacheHandles.getHandle(handle);
            CacheFilePair files = cache.cacheFileInfo;
            if (files == null || cache.response == null) {
                return;
            }
            cache.bodyStore.archive(files.getDataFile().getName(), true);
            cache.headerStore.archive(files.getDirectory().getName(), true);
            for (RequestEventListener listener : context.pendingRequests) {
                listener.onResponseCached(handle, cache.requestId, cache.response);
            }
        } catch (NotFoundException e) {
            log.warn("cancelRequest: " + e.getMessage());
        }
    }

    /** The request goes to the server: its account's freshness window starts now. */
    @Override
    public void finishRequest(long handle) {
        try {
            CacheRequestHandle cache = cacheHandles.getHandle(handle);
            if (cache.account != null) {
                context.timestamps.put(cache.account.getUid(), System.currentTimeMillis());
            }
        } catch (NotFoundException e) {
            log.warn("finishRequest: " + e.getMessage());
        }
    }

    @Override
    public CacheStatsSession getStore() {
        return store;
    }

    /** Closes the handle and reports the bytes it moved. */
    @Override
    public void recordAccess(long handle, long bytes, boolean cached, boolean secure, boolean complete) {
        for (RequestEventListener listener : context.pendingRequests) {
            listener.onContextReady(this, handle, bytes, cached, secure, complete);
        }
        cacheHandles.remove(handle);
    }

    @Override
    public AccountManager getAccountManager() {
        return accountManager;
    }

    @Override
    public ConnectionStateManager getContext() {
        return context;
    }

    @Override
    public void setMaintenanceMode(boolean enabled) {
        this.maintenanceMode = enabled;
    }

    /** Appends the buffer's remaining bytes to the body file of the handle. */
    @Override
    public int writeBody(long handle, ByteBuffer buffer, boolean last) {
        try {
            CacheRequestHandle cache = cacheHandles.getHandle(handle);
            int count = buffer.remaining();
            FileOutputStream out = new FileOutputStream(cache.bodyStore.getFile(), true);
            try {
                out.getChannel().write(buffer);
            } finally {
                out.close();
            }
            counters.bodyWrites.incrementAndGet();
            return count;
        } catch (NotFoundException | IOException e) {
            log.warn("Unable to write body: handle=" + Long.toHexString(handle), e);
            return 0;
        }
    }

    /** Puts the cached status line and headers of the handle into the buffer. */
    @Override
    public CacheEntryHeader writeChunk(long handle, String name, ByteBuffer buffer, int length) {
        int count = 0;
        try {
            HttpResponse response = cacheHandles.getHandle(handle).getResponse();
            if (response != null) {
                byte[] headers = response.getHeadersString().getBytes();
                count = Math.min(headers.length, buffer.remaining());
                buffer.put(headers, 0, count);
                counters.headerReads.incrementAndGet();
            }
        } catch (NotFoundException e) {
            log.warn("writeChunk: " + e.getMessage());
        }
        return new CacheEntryHeader(buffer, count);
    }

    @Override
    public Account createAccount(String name, String user, long[] ids, boolean[] flags, int[] counts,
            int[] limits, boolean[] options) throws FileNotFoundException, ObjectManagerException, NotFoundException {
        return ((AccountManagerLookup) accountLookup).findAccount(user, name, getPreferences());
    }

    /** A connection handle for the origin host and port. */
    @Override
    public long openHandle(String url, int mode, boolean[] created, boolean[] cached) throws FileNotFoundException {
        if (maintenanceMode) {
            throw new FileNotFoundException("Cache engine in maintenance");
        }
        return ((long) url.hashCode() << 16) ^ mode;
    }

    /** Reads cached body bytes of the handle from offset into the buffer. */
    @Override
    public CacheEntryHeader readChunk(long handle, int offset, ByteBuffer buffer) {
        int count = 0;
        try {
            CacheRequestHandle cache = cacheHandles.getHandle(handle);
            if (cache.dataSource != null && cache.dataSource.getLength() > offset) {
                int start = buffer.position();
                cache.dataSource.read(buffer, offset);
                count = buffer.position() - start;
                counters.bodyReads.incrementAndGet();
            }
        } catch (NotFoundException e) {
            log.warn("readChunk: " + e.getMessage());
        }
        return new CacheEntryHeader(buffer, count);
    }

    @Override
    public CacheFileProvider getResponseCache() {
        return responseCache;
    }

    @Override
    public ReloadWindow getRequestCache() {
        return reloadWindow;
    }

    /** Drops what was written for the handle. */
    @Override
    public void unregisterAccount(long handle) throws NotFoundException {
        CacheRequestHandle cache = cacheHandles.getHandle(handle);
        if (cache.bodyStore != null) {
            cache.bodyStore.deleteIfTemporary();
            cache.headerStore.deleteIfTemporary();
        }
        cacheHandles.remove(handle);
    }

    /**
     * Finds the request's account and lets the first applicable handler answer it: the offline,
     * transform or cache handler.
     */
    @Override
    public ProxyResponse processRequest(OpenCacheRequest request) throws IOException, NotFoundException, ObjectManagerException {
        if (maintenanceMode) {
            return null;
        }
        Preferences prefs = getPreferences();
        for (RequestEventListener listener : context.pendingRequests) {
            listener.onRequestReceived(request.handle, request.url, request.request.getRequestLine().method,
                    request.cacheInfo.domain, request.cacheInfo.user, request.request, context.currentConnectionType);
        }
        Account account = ((AccountManagerLookup) accountLookup).findAccountForRequest(request.connectionId,
                request.cacheInfo.user, request.url, request.request, false, false, recentUrls, prefs, null);
        if (account == null) {
            account = context.account;
        }
        RequestHandler handler = handlerFactory.createHandler(this, account, request);
        try {
            return handler.handleRequest(counters, account, prefs);
        } catch (com.velledex.common.cache.authentication.AuthenticationFailedException e) {
            log.warn("Authentication failed: url=" + request.url, e);
            return null;
        }
    }

    @Override
    public CacheRequestRegistry getMetrics() {
        return cacheHandles;
    }

    /** False when the response must not be stored (Cache-Control: no-store). */
    @Override
    public boolean isCacheable(HttpResponse response) {
        String cacheControl = response.getHeaders().getValue(HttpHeaderType.CACHE_CONTROL);
        return cacheControl == null || !cacheControl.toLowerCase().contains("no-store");
    }
}
