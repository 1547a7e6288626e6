/*
 * Tracks open cache request handles by a long id, and defines the handle that ties a request to
 * its header and body cache entries, its response body source and its freshness state. register
 * replaces any earlier handle under the same id and closes that handle's body source. It also
 * records the id as uncached unless the calling thread's name matches a configured pattern. remove
 * drops the id from both collections and closes the handle's resources, while store only
 * overwrites the map entry. A handle's constructor may move an unstored body file into the account
 * directory and write its map file. Later the handle queues header updates, refreshes file
 * timestamps and closes its files.
 */
package app.cache.config;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachedRequestConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.account.config.AccountHelper;
import app.cache.CacheDirectories;
import app.cache.CacheEntry;
import app.cache.CacheKey;
import app.cache.CacheMapFile;
import app.cache.handler.RangeConfig;
import app.preferences.Assertions;

import org.slf4j.Logger;

public class CacheRequestRegistry {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheRequestRegistry.class.getName());

    // Track valid handles.
    public final Map<Long, CacheRequestHandle> _handles = Collections.synchronizedMap(new HashMap<Long, CacheRequestHandle>());
    // Track uncached handles.
    public final Set<Long> _uncachedKeys = Collections.synchronizedSet(new HashSet<Long>());
    // Thread name patterns of threads whose handles are not tracked as uncached.
    public final List<String> _threadNamePatterns = new LinkedList<String>();


    /**
     * Only the replaced handle's body source is closed here, not its file channel or data file.
     * Patterns are whole-name regular expressions applied with String.matches: cache-.* matches
     * the thread cache-worker-1 but not my-cache-1. While the pattern list is empty, every
     * registration lands in the uncached set.
     */
    public void register(final long handleId, CacheRequestHandle handle){
        CacheRequestHandle oldhandle = _handles.get(handleId);
        CachedBody cachedBody = null;
        if (oldhandle != null
                && (cachedBody = oldhandle.dataSource) != null) {
            cachedBody.close();
        }

        _handles.put(handleId, handle);

        // Handles registered from a thread matching none of the patterns are tracked as uncached.
        String t = Thread.currentThread().getName();
        boolean cached = false;
        for (String patt : _threadNamePatterns) {
            if (t.matches(patt)) {
                cached = true;
                break;
            }
        }
        if (!cached) {
            // Thread is not in cached list.
            _uncachedKeys.add(handleId);
        }
    }

    /**
     * Throws rather than returning null. The message shows the id in hex, so id 255 appears as ff.
     */
    public final CacheRequestHandle getHandle(long handleId) throws NotFoundException {
            CacheRequestHandle rval = _handles.get(handleId);
            if(null==rval) {
                throw new NotFoundException("unable to find cacheRequestHandle = "
                                            + Long.toHexString(handleId));
            }
            return rval;
    }

    /**
     * Removing an unknown id does nothing. A known id also leaves the uncached set, and its
     * handle's channel, body source and data file are closed.
     */
    public void remove(long handleId) {
        CacheRequestHandle handle = _handles.remove(handleId);
        if (handle != null) {
            if (_uncachedKeys.remove(handleId)) {
                System.currentTimeMillis();
            }
            // Clean up any open resources owned by the handle.
            handle.closeResources();
        }
    }

    /**
     * Unlike register, this neither closes a replaced handle's body source nor touches the
     * uncached set.
     */
    public void store(long handleId, CacheRequestHandle handle){
        _handles.put(handleId, handle);
    }

    /**
     * Holds the state of a request and response opened through the proxy.
     */
    public static class CacheRequestHandle {
        /*----- members -----*/

        public final Account account;
        public AppConfig appConfig;
        public final String lookupKey;
        /**
         * Null when the handle has no cache files. The constructor then leaves both stores null,
         * and refreshFreshness skips its timestamp update.
         */
        public final CacheFilePair cacheFileInfo;
        public CacheEntry headerStore;
        public final CacheEntry bodyStore;
        /**
         * Taken from the response's MOBO_HASHCODE header at construction. It stays null when no
         * response could be read.
         */
        public String contentHash;
        /**
         * May be replaced in the constructor by a FileBody over the moved data file. It is closed
         * by register when the handle is replaced and by closeResources.
         */
        public CachedBody dataSource;
        public final String requestId;
        public final String identifier;
        public final CacheEntry requestHeaderStore;

        /**
         * Response data file, closed in the background when resources are released.
         */
        public RandomAccessFile dataFile = null;
        /**
         * Set to true once updated headers have been written to the header store.
         */
        public boolean headersUpdated = false;
        /**
         * For local persistent file reading.
         */
        public FileChannel fileChannel = null;

        public ResponseFreshness freshness;

        public CachedRequestConfig cachedConfig = null;
        /**
         * Header updates to responses.  e.g. freshness checks.
         */
        public volatile Map<HttpHeaderType, String> headerUpdates = null;

        /**
         * The string-key constructor reads this from the pair's directory; it is null when that
         * fails to parse or read. updateHeaders applies nothing while it is null.
         */
        public HttpResponse response;

        public RangeConfig resourceState = null;

        public String sessionName;

        /**
         * Set only when debug assertions or debug logging are on; otherwise it stays null.
         */
        public CacheKey originalEntry;

        /**
         * Construct a cache request handle for a given cache key. The key itself is kept when debugging.
         *
         * @throws IOException
         */
        public CacheRequestHandle(Account account, CacheKey cacheKey, CacheFilePair pair, CachedBody dataSource,
                int fileFlag, long timestamp, String requestId, String identifier)
                throws IOException {
            // Chains to the string-key constructor, which reads the cached response before the
            // full constructor runs.
            this(account, cacheKey.key, pair, dataSource, fileFlag, timestamp, requestId, identifier);

            if (Assertions.DEBUG || LOG.isDebugEnabled()) {
                originalEntry = cacheKey;
            }
        }

        /**
         * Update the freshness check, and return refreshed state.
         *
         * @return true if a header update was queued
         */
        public boolean refreshFreshness(boolean enabled) {
            boolean rval = false;

            // Either queues a header update or touches the cache directory, never both. The header
            // path needs the age-difference check enabled and a file-backed body. The timestamp
            // path runs only when that did not happen, cache files exist and the header store is
            // not permanent.
            if (shouldCheckAgeDifference(enabled)
                    && (dataSource != null) && (dataSource instanceof FileBody)) {
                // Use page_response_body_last_modified to trigger updating headers.
                HttpHeaderType key = HttpHeaderType.MOBO_RESPONSE_BODY_LAST_MODIFIED;
                String value = Long.toString(System.currentTimeMillis());
                // Double-checked creation: the volatile field lets threads skip the lock once the
                // map exists. The second check under the lock stops two threads from each
                // installing a map and losing an update.
                if (headerUpdates == null){
                    synchronized(this){
                        if (headerUpdates == null){
                            headerUpdates = new ConcurrentHashMap<HttpHeaderType, String>();
                        }
                    }
                }
                // Putting the same key again overwrites the earlier current-time value, so only
                // the latest refresh is applied by updateHeaders.
                headerUpdates.put(key, value);
                rval = true;
            }
            // Otherwise update the file timestamp.
            if (cacheFileInfo != null
                    && !headerStore.permanent
                    && !rval) {
                long lastmod = System.currentTimeMillis();
                // The pair's directory gets the current time as its modification time.
                // setLastModified reports failure by returning false, which is only logged.
                File file = cacheFileInfo.directory;
                if (file != null){
                    try {
                        boolean result = file.setLastModified(lastmod);
                        LOG.debug("Update fresh: file=" + file.getName()
                                        + " last_modified="+lastmod + " rval=" + result);
                    }  catch (RuntimeException e){
                        LOG.error("Error updating last modified date for " + lookupKey + " exception: " + e.getMessage(), e);
                    }

                }
            }
            return rval;
        }

        /**
         * Whether the response files age difference is checked.
         */
        public static boolean shouldCheckAgeDifference(boolean enabled) {
            // Global configuration is read on every call, so a changed setting applies to the next
            // check.
            GlobalConfig config = MoboConfigInstance.get().getGlobal();
            return enabled && config.isBrowserCheckResponseFilesAgeDifference();
        }

        /**
         * Applies pending header updates to the response, writes its headers to the header store
         * and archives them if they were updated.
         */
        public void updateHeaders(Random random) {
            // Nothing is written unless both a response and a pending update map exist. The map is
            // not cleared, so each call reapplies all queued values and rewrites the header store.
            if (response != null && headerUpdates != null) {
                HttpResponse tmpResponse = response;

                for (Map.Entry<HttpHeaderType, String> update : headerUpdates.entrySet()) {
                    LOG.debug("Updating header: lookupKey=" + lookupKey + " header=" + update.getKey() + " value=" + update.getValue());
                    tmpResponse.getHeaders().setValue(update.getKey(), update.getValue());
                }
                try {
                    // The full header block, encoded with the platform default charset, goes to
                    // the header store. headersUpdated is set only after that write succeeds.
                    headerStore.writeBytes(tmpResponse.getHeadersString().getBytes(), false);
                    headersUpdated = true;
                } catch (IOException e) {
                    LOG.warn("Error updating headers: lookupkey=" + lookupKey, e);
                }
            }
            // Archiving also runs when headersUpdated was set earlier, through setHeadersUpdated
            // or a previous call, even if nothing was written this time.
            if (headersUpdated) {
                headerStore.archive(CacheEntry.joinName(lookupKey, "responseheaders"), true);
            }
        }

        /**
         * Closes the file channel first, then the body source, then schedules the data file close.
         * A failure closing the channel is logged and does not stop the later steps.
         */
        public void closeResources() {
            // Shutdown resources
            FileChannel fc = fileChannel;
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e1) {
                    LOG.warn("Error closing FileChannel for lookupKey=" + lookupKey, e1);
                }
            }
            CachedBody cb = dataSource;
            if (cb != null) {
                cb.close();
            }

            if (this.dataFile != null) {
                // Close the data file in the background after a delay.
                Thread bgclose = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The data file is closed only after a five-second pause. An
                            // interrupted sleep skips the rest of the wait and closes at once.
                            Thread.sleep(5000L);
                        } catch (InterruptedException e) {
                            // ignore interrupted exception
                        }
                        // The field is read when the thread wakes, not when it is scheduled. It is
                        // cleared after closing, even if close failed, so a later background close
                        // finds nothing to do.
                        RandomAccessFile raf = dataFile;
                        if (raf != null) {
                            try {
                                raf.close();
                            } catch (IOException ex) {
                                // ignore cleanup
                            }
                            dataFile = null;
                        }
                    }
                });

                bgclose.setPriority(Thread.MIN_PRIORITY);
                // As a daemon the closer does not keep the JVM running; if the JVM exits during
                // the delay, this thread never closes the file.
                bgclose.setDaemon(true);
                bgclose.start();
            }
        }

        public boolean isSessionBacked() {
            return ((dataSource != null) && (dataSource.isAvailable()) && (dataSource instanceof FileBody));
        }

        public Account getAccount() throws NotFoundException {
            if (account == null) {
                throw new NotFoundException("No account set");
            }
            return account;
        }

        /**
         * Get the underlying httpResponse.
         *
         * @return
         */
        public final HttpResponse getResponse() {
            return response;
        }

        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }

        public CacheEntry getHeaderStore() {
            return headerStore;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setHeadersUpdated(boolean headersUpdated) {
            this.headersUpdated = headersUpdated;
        }

        public void setFreshness(ResponseFreshness freshness) {
            this.freshness = freshness;
        }

        public CacheRequestHandle(Account account, String lookupKey, CacheFilePair pair, CachedBody dataSource,
                int fileFlag, long timestamp, String requestId, String identifier)
                throws IOException {
            // The response is parsed from the pair's directory before delegation. An unreadable
            // response therefore yields a handle with a null response and no content hash.
            this(account, lookupKey, pair, readResponse(pair), dataSource, fileFlag, timestamp, requestId, identifier);

        }

        /**
         * Parse and I/O failures are swallowed and turned into null.
         */
        private static HttpResponse readResponse(CacheFilePair pair)
                throws IOException {
            try {
                return new HttpResponse(pair.directory);
            } catch (ParseException e) {
                // unreadable response: return null.
            } catch (IOException e) {
            }
            return null;
        }

        public CacheRequestHandle(Account account, String lookupKey, CacheFilePair pair, HttpResponse response,
                CachedBody dataSource, int fileFlag, long timestamp, String requestId, String identifier) {
            this.account = account;
            // The account is dereferenced later only for unstored pairs, and only when it is not
            // null.
            this.appConfig = AccountHelper.resolveAppConfig(account);
            this.lookupKey = lookupKey;
            this.cacheFileInfo = pair;
            if (pair != null) {

                // Header and body entries share the pair's directory path, file flag, timestamp
                // and stored flag, differing only in the hdr or bdy argument.
                this.headerStore = new CacheEntry(pair.getDirectoryPath(),
                        fileFlag,
                        timestamp,
                        "hdr",
                        pair.stored);

                this.bodyStore = new CacheEntry(pair.getDirectoryPath(),
                        fileFlag,
                        timestamp,
                        "bdy",
                        pair.stored);
            } else {
                headerStore = bodyStore = null;
            }

            this.response = response;
            if (response != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(response.getHeadersString());
                }
                // content hash from the response headers
                contentHash = response.getHeaders().getValue(HttpHeaderType.MOBO_HASHCODE);
            }
            this.dataSource = dataSource;
            this.requestId = requestId;
            this.identifier = identifier;

            // Global configuration decides whether a content-disposition name is used for the
            // moved body file.
            GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
            boolean enableContentDisp = globalConfig.getEnableDatafileContentDisposition();
            // Migration runs only for unstored pairs that have an account. It proceeds only when
            // reading the account's map file for this key throws NotFoundException; a readable map
            // file means the body is already in place.
            if (pair != null && !pair.stored && account != null) {
                try {
                    // First determine if map file exists.
                    new CacheMapFile(lookupKey, CacheDirectories.getAccountDirectory(account.getUid())).readReference();
                }   catch(NotFoundException ex1) {

                    try {
                        // Move corresponding data file and map the file.
                        bodyStore.rename(lookupKey,
                                new FileNameResolver(this.requestId, this.response)
                                    .resolveFileName(enableContentDisp, false));

                        String accountDirectory = CacheDirectories.getAccountDirectory(account.getUid());
                        File dataFileOld = new File(accountDirectory, dataSource.getName());
                        // A missing old file is not an error; only a failed rename aborts, and it
                        // does so via NotFoundException, leaving the old source open to serve the body.
                        if (dataFileOld.exists() && !dataFileOld.renameTo(bodyStore.file)) {
                            String msg = "Error renaming " + dataSource.getName() + " to " + bodyStore.file;
                            LOG.error(msg);
                            throw new NotFoundException(msg);
                        }
                        // Write the map file.
                        bodyStore.writeMapFile();

                        String resourceDirectory = CacheDirectories.getAccountDirectory(account.getUid());

                        // The new body source is resolved inside the account directory, using the
                        // renamed entry's file name.
                        File resourceFile = new File(resourceDirectory, bodyStore.file.getName());
                        // The old source is closed only once the file has moved.
                        dataSource.close();
                        this.dataSource = new FileBody(resourceFile);

                        // The pair is updated too, so code holding the same pair sees the new data
                        // file.
                        pair.dataFile = resourceFile;

                    } catch (NotFoundException | AlreadyExistsException | ParseException ex) {
                    }
                }
            }
            // A request header store exists only in debug assertion mode; RequestHeaderWriter
            // skips handles where it is null.
            if (Assertions.DEBUG && (pair != null)) {
                requestHeaderStore = new CacheEntry(pair.getDirectoryPath(),
                    fileFlag,
                    timestamp,
                    "reqhdr",
                    pair.stored);
            } else {
                requestHeaderStore = null;
            }
        }

        @Override
        public String toString() {
            // Example: lookup key k1 and request id r7 give k1@r7.
            return lookupKey + "@" + requestId;
        }

    }

}
