package app.agent;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.AccountDataFile;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import agent.accounts.AccountManager;
import datausage.store.ResponseHeaderCache;
import app.usage.cache.key.FileKey;
import app.client.CursorReader;
import app.client.Table;
import app.cache.sqlstore.AccountFileStore;
import app.cache.CacheConstants;
import app.cache.CacheDirectories;
import app.cache.CacheEntry;
import app.database.api.RowContext;
import app.database.api.RowFilter;
import app.preferences.FileUtils;
import app.cache.files.DirectoryLister;
import app.cache.files.ReaderOpener;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public abstract class BaseCacheUsage
    implements CacheStore
{
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(BaseCacheUsage.class.getName());


    /**
     * Map of account UID to cache sizes. If not present, the size needs to be computed.
     */
    public final Map<Integer, Long> accountSizes = Collections.synchronizedMap(new HashMap<Integer, Long>());
    /**
     * Data store holding information about the size of each cache file and when it was last accessed.
     */
    public final CacheUsageDataSource usageSource;
    /**
     * Helper class for accessing files in the cache directory
     */
    public final ReaderOpener fileContext;

    /**
     * Files ending in any of these suffixes are metadata; isDataFile treats them as untracked, and
     * every other file counts toward the cache size.
     */
    public static final String [] cacheFileSuffixes = new String [] { ".responseheaders", ".bdy", ".hdr", ".requestheaders", ".reqhdr", ".responsemapfile"};


    /**
     * The data source is created here and bound to the given table, so every later begin/end and
     * query goes through dataStore.
     */
    public BaseCacheUsage(ReaderOpener fileContext, Table dataStore)
    {
        this.fileContext = fileContext;
        usageSource = new CacheUsageDataSource();
        usageSource.dataSource = dataStore;
    }

    /**
     * Recomputes the cache size of the account from its cache directory.
     * 
     * @param usage cache usage tracker to update
     * @param account account to analyze
     */
    public static void updateAccountUsage(BaseCacheUsage usage, Account account)
    {
        String accountDir = CacheDirectories.getAccountDirectory(account.getUid());
        long size = usage.analyzeDirectory(account, new File(accountDir));
        usage.accountSizes.put(account.getUid(), size);
        if (logger.isDebugEnabled()) {
            logger.debug("Cache usage: " + account + " bytes=" + size);
        }
    }

    @Override
    public void start()
            throws SQLException
    {
        // nothing to start
    }

    public static void checkCacheWarning(final Account account, final long oldSize, final long newSize)
    {
        // Check to see if we've exceeded warning thresholds
        long maxSize = account.getCacheMax() * 1024L * 1024L;
        int warnpct = MoboConfigInstance.get().getGlobal().getCacheWarnPercent();
        // A warning percent of 100 or more disables the warning entirely.
        if (warnpct < 100) {
            long warnLimit = maxSize * warnpct / 100;
            
            // Logs only on the update that crosses the limit, so a cache that stays above it is
            // not reported again and again.
            if (oldSize < warnLimit && newSize > warnLimit) {
                logger.warn("Cache size nearing limit: acct=" + account + " cacheSize=" + newSize + " limit=" + maxSize);
            }
        }
    }

    /**
     * Indicates whether the given file is one we should track and include in cache size.
     * 
     * @param f file to check
     * @return true if the file is tracked
     */
    public static boolean isDataFile(File f)
    {
        for (String suffix : cacheFileSuffixes) {
            if (f.getName().endsWith(suffix)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Start an asynchronous task for this store.
     * 
     * @param task
     */
    public abstract void runAsync(Runnable task);

    /**
     * Returns the number of accounts whose cache size is known.
     * 
     * @return number of accounts with a known cache size
     */
    @Override
    public int getAccountCount()
    {
        return accountSizes.size();
    }

    /**
     * Asynchronously flushes the cache files of the specified account that match the given pattern. Does nothing if
     * the account or the pattern is null.
     * 
     * @param target account to flush
     * @param pattern pattern to flush
     */
    @Override
    public void flushPattern(final Account target, final String pattern)
    {
        runAsync(new Runnable()
        {
            @Override
            public void run()
            {
                // The null checks run on the async thread, so the task is still queued even when
                // there is nothing to do.
                if ((pattern == null) || (target == null)) {
                    return;
                }

                try {
                    List<String> files = purgeByPattern(target, pattern);
                    // The database rows are removed only after the files are purged, and an
                    // exception skips this step.
                    usageSource.deleteEntries(target.getUid(), files);
                } catch (Exception e) {
                    logger.error("Error flushing cache with pattern" + pattern, e);
                }
            }
        });
    }

    /**
     * Drops the in-memory information of the given account.
     * 
     * @param limit UID of the account
     */
    @Override
    public synchronized void setLimit(int limit)
    {
        dropAccount(limit);
    }

    /**
     * Must be implemented by sub-class to indicate what account information to clear from memory. This should not
     * clear any persistent (ie "default" values).
     * 
     * @param acctUid
     */
    public abstract void dropAccount(int acctUid);

    /**
     * Updates the cache information for the specified account, indicating that the given records should be added.
     * If the account size exceeds it's quota, files are deleted until it is below it again.
     * Schedules this to run asynchronously.
     * 
     * @param manager account lookup
     * @param acctUid UID of the account to update
     * @param files files being updated
     */
    @Override
    public void clearUidCache(AccountManager manager, int acctUid, final Set<FileKey> files)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Cache usage: acct=" + acctUid + " files=" + files);
        }

        try {
            // If the account lookup fails, the update is logged and dropped, and no task is
            // queued.
            Account me = manager.getByUid(acctUid);
            runAsync(new CacheUpdateTask(this, me, files));
        } catch (NotFoundException e) {
            logger.warn("BaseCacheUsage.updateCacheUsage", e);
        } catch (ObjectManagerException e) {
            logger.warn("BaseCacheUsage.updateCacheUsage", e);
        }
    }

    /**
     * Compares the file counts in the database with the files on disk. Queues an analysis for every account whose
     * counts differ and loading of the stored size for every other account. Unless {@code start} is set, the check
     * is skipped when the last one is more recent than the configured interval.
     * 
     * @param accounts accounts to check
     * @param start true to check regardless of the time of the last check
     * @return true if an analysis was queued for any account
     */
    @Override
    public synchronized boolean enableAccounts(Account[] accounts, boolean start)
    {
        if (!start) {
            try {
                long nowtime = System.currentTimeMillis();
                long lastCheck = usageSource.getLastConsistencyCheckTime();
                // A last check inside the configured interval skips the whole pass, so no account
                // is counted or reloaded.
                if (lastCheck >= (nowtime - MoboConfigInstance.get().getGlobal().getCacheUsageConsistencyCheckIntervalMS())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skipping BaseCacheUsage consistency check, last check time=" + usageSource.getLastConsistencyCheckTime() + " now=" + nowtime);
                    }
                    return false;
                } else if (logger.isDebugEnabled()) {
                    logger.debug("Performing BaseCacheUsage consistency check, last check time=" + lastCheck + " now=" + nowtime);
                }

                // The purge runs only after the interval check passes; any exception here is
                // logged and the check continues anyway.
                usageSource.purge(nowtime);
            } catch (Exception e) {
                logger.warn("Error checking DB for last BaseCacheUsage consistency check time", e);
            }
        }

        //
        // Check if we should request analysis of any accounts.
        // If so, queue up a task to run for each account.
        //

        boolean runAnalysis = false;
        for (Account account : accounts) {
            //
            // The db may have stale info about the files of the account.
            // When its file count differs from the disk, the account is analyzed again from the disk.
            //
            final int [] dbCount = new int [] { 0 };
            try {
                dbCount[0] = usageSource.getEntryCount(account.getUid());
            } catch (SQLException e) {
                logger.error("Unable to get file count for account=" + account + ", rebuilding sorted list", e);
            }
            final int [] diskCount = new int [] { countDiskFiles(account.getUid()) };

            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder("Account: ");
                sb.append(account).append(" db filecount=").append(dbCount[0]).append(" disk filecount=").append(diskCount[0]);
                logger.debug(sb.toString());
            }

            // An account with no files on disk is never analyzed; it takes the reload branch even
            // if the database still holds rows.
            if ((diskCount[0] > 0) && ((dbCount[0] == 0) || (dbCount[0] != diskCount[0]))) {
                runAnalysis = true;
                final Account fAccount = account; // inner class can't reference mutable vars
                runAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            // More rows than files means stale rows, so the account's rows are
                            // deleted before the directory is analyzed again.
                            if (dbCount[0] > diskCount[0]) {
                                int uid = fAccount.getUid();
                                if (usageSource.dataSource == null) {
                                    throw new IllegalStateException("CacheUsageDataSource not configured");
                                }
                                try {
                                    usageSource.begin();
                                    ((AccountFileStore) usageSource.dataSource).deleteAccountFiles(uid);
                                } finally {
                                    usageSource.end();
                                }
                            }
                            if (logger.isDebugEnabled()) {
                                logger.debug("Analyzing cache usage: " + fAccount);
                            }
                            updateAccountUsage(BaseCacheUsage.this, fAccount);
                            Long size = accountSizes.get(Integer.valueOf(fAccount.getUid()));
                            if (size == null) {
                                size = Long.valueOf(0);
                            }
                            // An old size of 0 makes checkCacheWarning report any size above the
                            // warning limit.
                            checkCacheWarning(fAccount, 0, size.longValue());
                        } catch (Throwable t) {
                            logger.error("Error analyzing cache usage for account " + fAccount, t);
                        }
                    }
                });
            } else {
                // The size is removed first, so fetchCacheSize returns -1 until the async reload
                // stores the database total.
                accountSizes.remove(Integer.valueOf(account.getUid()));
                final Account fa = account; // Local variable for inner class
                runAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            accountSizes.put(fa.getUid(), usageSource.getTotalUsage(fa.getUid()));
                        } catch (Throwable t) {
                            logger.error("Error getting cache usage for account " + fa, t);
                        }
                    }
                });
            }
        }
        return runAnalysis;
    }

    /**
     * Asynchronously purges the cache of the account and analyzes it again.
     * 
     * @param account account to purge
     * @param waitForCompletion true to wait until the purge is done
     * @param dummy not used
     * @return the result of the purge, 0 on error, -1 if it has not finished yet
     */
    @Override
    public int setAccountEnabled(final Account account, boolean waitForCompletion, ReaderOpener dummy)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("PurgeCache: acct=" + account);
        }

        // -1 means the purge has not finished; the finally block below always leaves 0 or more,
        // which ends the wait loop.
        final Integer[] result = {-1};

        final Runnable purge = new Runnable()
        {
            @Override
            public void run()
            {
                // This locks on the Runnable itself, the same object the caller waits on with
                // purge.wait(), so notify() wakes that caller.
                synchronized (this) {
                    try {
                        result[0] = purgeAccount(account.getUid());
                        updateAccountUsage(BaseCacheUsage.this, account);
                    } catch (IllegalAccessException e) {
                        logger.error("Error purging cache", e);
                    } finally {
                        // A failed purge reports 0 instead of -1, so a waiting caller is never
                        // left blocked.
                        if (result[0] < 0) {
                            result[0] = 0;
                        }
                        notify();
                    }
                }
            }
        };

        runAsync(purge);

        if (waitForCompletion) {
            try {
                synchronized (purge) {
                    // The loop protects against spurious wakeups and against notify() firing
                    // before the caller starts to wait.
                    while (result[0] < 0) {
                        purge.wait();
                    }
                }
            } catch (InterruptedException e) {
                logger.error("Interrupted waiting for cache purge: " + account);
            }
        }

        // Without waiting this is usually -1; with waiting it is the sum returned by purgeAccount.
        return result[0];
    }

    /**
     * Gets the size of the given account if known. An unknown size indicates that it must be computed by a full
     * directory scan of the cache directory.
     * 
     * @param account account to look up
     * @return the cache size of the account, or -1 if it is unknown
     */
    @Override
    public long fetchCacheSize(final Account account)
    {
        Long size = accountSizes.get(account.getUid());
        if (size == null) {
            return -1L;
        }

        return size.longValue();
    }

    /**
     * Returns the usage data source.
     * 
     * @return the usage data source
     */
    @Override
    public CacheUsageDataSource getSnapshot()
    {
        return usageSource;
    }

    /**
     * Clears the 'current analyzing account' setting and ends the database session.
     */
    public final void closeAnalysis()
    {
        try {
            // reset always runs before end, so the session closes even if clearing the setting
            // fails.
            usageSource.reset();
        } catch (SQLException e) {
            logger.warn("Error clearing current analyzing account", e);
        } finally {
            usageSource.end();
        }
    }

    /**
     * Recursively analyze all files in the given directory.
     * 
     * @param account account to analyze the directory for
     * @param directory current working directory being analyzed
     * @return bytes used by the data files in this directory
     */
    public final long analyzeDirectory(final Account account, final File directory)
    {
        logger.warn("Analyze acct: " + account);

        // Check to see if we are currently or were previously analyzing something and didn't finish
        try {
            // A stored setting means an earlier analysis never reached closeAnalysis, so that
            // account's cache is purged as unreliable.
            final Integer analyzed = usageSource.getAnalyzeSetting();
            // A subdirectory scan sees the setting stored by its own parent scan of the same account.
            final boolean nested = (analyzed != null) && (analyzed.intValue() == account.getUid())
                && !directory.equals(new File(CacheDirectories.getAccountDirectory(account.getUid())));
            if ((analyzed != null) && !nested) {
                logger.warn("Previously analyzing " + analyzed + ", unable to complete. Purging account");
                usageSource.reset();
                try {
                    purgeAccount(analyzed);
                    logger.warn("Purged acct " + analyzed);
                } catch (IllegalAccessException e) {
                    logger.error("Error deleting cache directory", e);
                }
            }
        } catch (SQLException e) {
            logger.warn("Error getting account being analyzed", e);
        }

        // one element array so the anonymous filter below can add to it
        final long[] total = {0L};

        try {
            // The account is recorded before scanning and cleared in the finally block; a crash
            // between the two triggers the purge above on the next analysis.
            setAnalyzingAccount(account);

            new DirectoryLister(directory, fileContext, Long.valueOf(MoboConfigInstance.get().getGlobal()
                .getCacheUsageMaxLastAccessTimeAgeSeconds()), true).listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File file) {
                        if (file.isDirectory()) {
                            // Recursion into a subdirectory stores and then clears the analyzing
                            // account in its own call, so the setting is gone for the rest of the
                            // parent scan.
                            total[0] += analyzeDirectory(account, file);
                        } else if (isDataFile(file)) {
                            // update tally
                            long size = file.length();
                            total[0] += size;

                            // A data file is recorded under its response-header base name, with
                            // the data file's size and the header's timestamp, and only when that
                            // header exists.
                            String responsePath = FileUtils.getBaseName(file) + ".responseheaders";
                            String parent = file.getParent();
                            File respFile = null;
                            if (parent != null) {
                                respFile = new File(parent, responsePath);
                            } else {
                                respFile = new File(responsePath);
                            }
                            if (respFile.exists()) {
                                try {
                                    usageSource.saveEntry(account.getUid(), new FileKey(FileUtils.getBaseName(respFile), Long.valueOf(size), respFile.lastModified()));
                                } catch (SQLException e) {
                                    StringBuilder sb = new StringBuilder("Error creating entry, acct=");
                                    sb.append(account).append(" file=").append(FileUtils.getBaseName(file));
                                    logger.error(sb.toString(), e);
                                }
                            }
                        } else {
                            String ext = file.getName();

                            boolean isHeader = false;
                            try {
                                ext = FileUtils.getExtension(file.getName());
                                isHeader = ext.equalsIgnoreCase("responseheaders");
                            } catch (NotFoundException e) {
                            }

                            if (isHeader) {
                                try {
                                    // A header file gets a row with a null size; computeNewBytes
                                    // skips such rows, so only data file sizes add to the total.
                                    usageSource.saveEntry(account.getUid(), new FileKey(FileUtils.getBaseName(file), null, file.lastModified()));
                                } catch (SQLException e) {
                                    StringBuilder sb = new StringBuilder("Error creating entry, acct=");
                                    sb.append(account).append(" file=").append(FileUtils.getBaseName(file));
                                    logger.error(sb.toString(), e);
                                }
                            }
                        }
                        // Returning false keeps the lister's result empty; all work happens
                        // through side effects in this filter.
                        return false;
                    }
                });
        } finally {
            closeAnalysis();
        }

        logger.warn("Done analyze acct: " + account);
        return total[0];
    }

    /**
     * Sets the account for which files are currently being analyzed.
     * 
     * @param account account being analyzed
     */
    public final void setAnalyzingAccount(Account account)
    {
        try {
            // begin is called twice but end only once, both here and in the nested block, so the
            // sessions are not balanced one to one.
            usageSource.begin();
            int uid = account.getUid();
            if (usageSource.dataSource == null) {
                throw new IllegalStateException("CacheUsageDataSource not configured");
            }
            try {
                usageSource.begin();
                ((AccountFileStore) usageSource.dataSource).updateAnalyzeSetting(Integer.valueOf(uid));
            } finally {
                usageSource.end();
            }
        } catch (SQLException e) {
            logger.warn("Error setting current analyzing account", e);
        }
    }

    /**
     * Deletes the given files, the untracked (metadata) files first.
     * 
     * @param key base file name of the files; nothing is deleted if null
     * @param files Files to delete; nothing is deleted if null
     * @return number of bytes of tracked data files deleted, 0 if a metadata file could not be deleted
     */
    public final long deleteFiles(String key, List<File> files)
    {
        long deletedFileSize = 0;

        if (key == null) {
            return deletedFileSize;
        }

        if (files == null) {
            return deletedFileSize;
        }

        // Delete the metadata files first
        List<File> reallyDeleteThese = new ArrayList<File>();
        // Metadata files are deleted before data files; the first metadata file that cannot be
        // deleted stops the method and leaves the data files in place.
        for (File file : files) {
            if (!isDataFile(file)) {
                if (file.delete()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Deleted file " + file);
                    }
                } else {
                    logger.error("Failure deleting " + file);
                    return deletedFileSize;
                }
            } else {
                reallyDeleteThese.add(file);
            }
        }

        // .. and now the data files
        for (File file : reallyDeleteThese) {
            // The length is read before deleting, because a deleted file reports 0.
            long sz = file.length();
            if (file.delete()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleted file " + file);
                }
                deletedFileSize += sz;
            } else {
                logger.error("Failure deleting " + file);
            }
        }

        return deletedFileSize;
    }

    /**
     * Reduces the cache of the given account below maxLimit by deleting the files listed by the usage database.
     * 
     * @param account account to trim
     * @param sizes one element array holding the current account size; updated as files are deleted
     * @param maxLimit size to get below
     * @param oldAccountSize account size before trimming
     * @return list of keys purged
     */

    public final List<String> trimToLimit(final Account account, final long [] sizes, final long maxLimit, long oldAccountSize)
    {
        String accountDir = CacheDirectories.getAccountDirectory(account.getUid());
        final File dir = new File(accountDir);

        final List<String> keys = new LinkedList<String>();
        try {
            // At most three passes
            for (int i = 0; ((i < 3) && ((sizes[0]) > maxLimit)); i++) {
                int uid = account.getUid();
                RowFilter filter = new RowFilter()
                    {

                        @Override
                        public boolean matches(RowContext context, CursorReader reader)
                            throws SQLException
                        {
                            // The unused column reads are discarded; only lookup_key is used.
                            reader.getLong(reader.cursor.getColumnIndex("id"));
                            reader.getLong(reader.cursor.getColumnIndex("acct_uid"));
                            String lk = reader.getString(reader.cursor.getColumnIndex("lookup_key"));
                            reader.getLong(reader.cursor.getColumnIndex("file_size"));
                            reader.getLong(reader.cursor.getColumnIndex("file_timestamp"));
                            // After the size drops below the limit, the remaining rows in this
                            // pass are rejected without deleting anything.
                            if (sizes[0] < maxLimit) {
                                return false;
                            } else {
                                keys.add(lk);
                                CacheEntry ce = new CacheEntry(dir.getPath(), CacheEntry.joinName(
                                    lk, "body"), false);
                                // collect the existing files of this entry
                                String baseName = FileUtils.getBaseName(ce.file);
                                List<File> entryFiles = new LinkedList<File>();
                                for (String suffix : CacheConstants.SUFFIXES) {
                                    File entryFile = new File(ce.directory, CacheEntry.joinName(baseName, suffix));
                                    if (entryFile.exists()) {
                                        entryFiles.add(entryFile);
                                    }
                                }
                                // Every key is added to keys even if its files could not be
                                // deleted, so its database row is removed anyway.
                                sizes[0] -= deleteFiles(lk, entryFiles);
                            }

                            return true;
                        }
                    };
                if (usageSource.dataSource == null) {
                    throw new IllegalStateException("CacheUsageDataSource not configured");
                }
                try {
                    usageSource.begin();
                    ((AccountFileStore) usageSource.dataSource).listFiles(uid, filter, 50);
                } finally {
                    usageSource.end();
                }
            }
        } catch (Exception e) {
            logger.error("DB error deleting keys for account " + account, e);
        }

        // Store the new account size
        if (sizes[0] != oldAccountSize) {
            accountSizes.put(account.getUid(), sizes[0]);
            logger.warn("Cache cleanup: prev=" + oldAccountSize + " new=" + sizes[0] + " max=" + maxLimit);
        }

        logger.warn(new StringBuilder("Cache update: updatedAccountSize=").append(sizes[0])
            .append(" maxCacheLimit=").append(maxLimit).toString());

        return keys;
    }

    /**
     * Purges cache files based on the filename search pattern.
     * 
     * @param account account whose cache we should flush
     * @param pattern String Pattern to match
     * @return keys of the purged files
     */
    public final List<String> purgeByPattern(Account account, String pattern)
    {
        String accountDir = CacheDirectories.getAccountDirectory(account.getUid());
        File dir = new File(accountDir);

        Long ac = accountSizes.get(account.getUid());
        // An unknown size is treated as 0, so the stored size after deletions can become negative.
        long acctTotalSize = ac == null ? 0 : ac.longValue();
        long oldAccountSize = acctTotalSize;

        List<String> keys = new LinkedList<String>();

        // Find all metadata (response headers) that match the pattern
        ResponseHeaderCache filter = new ResponseHeaderCache(pattern, dir, fileContext);
        List<File> deletables = new DirectoryLister(dir, fileContext).listFileNames(filter);
        List<String> fileKeys = new LinkedList<String>();
        for (File del : deletables) {
            fileKeys.add(FileUtils.getNameWithoutExtension(del));
        }

        // Now find all files that belong to one of these keys.
        if (deletables.size() > 0) {
            Map<String, List<File>> allFiles = new HashMap<String, List<File>>();
            new DirectoryLister(dir, fileContext).listFiles(new CacheFileCollector(this, fileKeys, allFiles, dir));

            // Loop through all found response header files
            for (File metaDataFile : deletables) {
                String baseName = FileUtils.getNameWithoutExtension(metaDataFile);

                // This skips base names that have already been handled.
                if (!keys.contains(baseName)) {
                    long deletedFileSize = deleteFiles(baseName, allFiles.get(baseName));
                    // Zero is also returned when a metadata deletion fails, so such keys count
                    // nothing yet are still returned as purged.
                    if (deletedFileSize > 0) {
                        acctTotalSize -= deletedFileSize;
                    }

                    keys.add(baseName);
                }
            }

            // Only emit purge info if we actually purged something.
            if (acctTotalSize != oldAccountSize) {
                accountSizes.put(account.getUid(), acctTotalSize);
                logger.warn(new StringBuilder("Purged acct").append(account.getUid()).append(" files matching pattern")
                    .append(pattern).append(" prev=")
                    .append(oldAccountSize).append(" new=").append(acctTotalSize).toString());
            }
        }

        return keys;
    }

    /**
     * Counts the response header files in the cache directory of the account.
     * 
     * @param acctUid UID of the account
     * @return number of response header files
     */
    public final int countDiskFiles(int acctUid)
    {
        logger.error(new StringBuilder("getDiskFileCount acctUid=").append(acctUid).append(" entered:").append(AgentUtils.memoryReport()).toString());

        File accountDirectory = new File(CacheDirectories.getAccountDirectory(acctUid));

        final int[] count = new int[] { 0 };

        FilenameFilter allFilesAndDirs = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                String ext = name;
                boolean isHeader = false;
                try {
                    ext = FileUtils.getExtension(name);
                    isHeader = ext.equalsIgnoreCase("responseheaders");
                } catch (NotFoundException e) {
                }

                if (isHeader) {
                    count[0]++;
                }

                // The filter only counts; returning false keeps the listing empty.
                return false;
            }
        };

        new DirectoryLister(accountDirectory, fileContext).listFileNames(allFilesAndDirs);
        logger.error("getDiskFileCount acctUid=" + acctUid + " count=" + count[0] + " exited:" + AgentUtils.memoryReport());

        return count[0];
    }

    /**
     * Computes how many bytes the given records add to the cache of the account.
     * 
     * @param minaccount account the records belong to
     * @param fvalues records to add
     * @return number of bytes added
     */
    public final long computeNewBytes(Account minaccount, Set<FileKey> fvalues)
    {
        long newbytes = 0;
        try {
            usageSource.begin();
            for (FileKey fkey : fvalues) {
                // Header-only rows have no size and are not counted.
                if (fkey.size == null) {
                    // records without a size are not counted
                    continue;
                }

                FileKey rec = null;
                try {
                    rec = usageSource.findEntry(minaccount.getUid(), fkey.fileKey);
                } catch (SQLException e) {
                    logger.error("Error looking up file " + fkey.fileKey + " for account " + minaccount, e);
                }

                if ((rec == null) || (rec.size == null)) {
                    newbytes += fkey.size.longValue();
                } else {
                    // file exists, count only the change in size
                    newbytes += fkey.size.longValue() - rec.size.longValue();
                }
            }
        } catch (SQLException e) {
            logger.error("Error opening database", e);
        } finally {
            usageSource.end();
        }

        return newbytes;
    }

    /**
     * Purges the cache directory and the cache data files of the account.
     * 
     * @param integer UID of the account
     * @return sum of the results of both purges
     */
    public int purgeAccount(int integer)
        throws IllegalAccessException
    {
        // The result is the sum of the directory purge and the account data file purge.
        int result = CacheDirectories.purgeDirectory(new File(CacheDirectories
            .getAccountDirectory(integer)), integer, true, fileContext);
        result += AccountDataFile.purgeCacheDir(integer, true, fileContext);
        return result;
    }


    /**
     * Updates the database store entries for the files given.
     * 
     * @param acctUid UID of the account
     * @param fvalues records to save
     */
    public final void saveUsageRecords(int acctUid, Set<FileKey> fvalues)
    {
        try {
            usageSource.begin();
            // Each record is saved separately; one failed save is logged and the rest are still
            // written.
            for (FileKey fkey : fvalues) {
                try {
                    usageSource.saveEntry(acctUid, fkey);
                } catch (SQLException e) {
                    logger.error("Error updating record " + fkey, e);
                }
            }
        } catch (SQLException e) {
            logger.error("Error opening database", e);
        } finally {
            usageSource.end();
        }
    }


}
