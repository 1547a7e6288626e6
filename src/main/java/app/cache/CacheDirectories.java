package app.cache;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.preferences.FileUtils;
import app.cache.files.ReaderOpener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Random;

import org.slf4j.Logger;

/**
 * Stores the root directory for all accounts. Use ensureDirectory before using
 * the value.
 */
public class CacheDirectories {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheDirectories.class.getName());
    public static final Random random = new Random();

    public CacheDirectories() {
        super();
    }

    /**
     * Creates the root directory if it does not exist yet.
     * 
     * @throws FileNotFoundException if unable to create the directory
     */
    public static synchronized void ensureDirectory() throws FileNotFoundException {
        // Synchronized so two callers do not race on mkdirs and see a spurious failure.
        File oldCacheDir = new File(getRootDirectory());
        if (!oldCacheDir.exists()) {
            if (!oldCacheDir.mkdirs()) {
                throw new FileNotFoundException("Unable to create directory " + oldCacheDir);
            }
        }
    }

    /**
     * Returns directory where given accountId will store its data
     */
    public static String getAccountDirectory(int accountId) {
        // For example, account 42 maps to the root directory followed by "/acct42".
        return getRootDirectory() + "/acct" + Integer.toString(accountId);
    }

    public static String getAccountDirectoryFor(Account account) {
        return getAccountDirectory(account.getUid());
    }

    /**
     * Root directory where all data for all accounts is stored
     * 
     * @return string form of the root directory.
     */
    public static String getRootDirectory() {
        // No separator is added, so CACHE_DIR must end with one for "Cache" to be a subdirectory.
        return MoboPaths.CACHE_DIR + "Cache";
    }

    /**
     * Removes a given directory. This can be done synchronously or
     * asynchronously. Files are renamed, within the cache directory, and then
     * recursively deleted. If rename fails, files are deleted in place.
     * 
     * @param directory The directory to delete
     * @param incrementInvocation Added to the temporary name used when
     *        renaming.
     * @param purgeSynchronously true if should block until complete
     * @param opener passed on to the recursive delete
     * @return number of files deleted. -1 if asynchronous. 0 if directory does
     *         not exist
     * @throws IllegalAccessException if could not access the directory
     */
    public static int purgeDirectory(final File directory, final int incrementInvocation, final boolean purgeSynchronously, final ReaderOpener opener) throws IllegalAccessException {
        final int[] filesDeleted = { 0 };
        try {
            if (directory.exists()) {
                // The temporary name lives under the root directory, so the rename stays on one
                // file system; the random part keeps two purges with the same incrementInvocation
                // from colliding.
                File dir = new File(getRootDirectory() + "/_purge" + incrementInvocation + "-" + CacheDirectories.random.nextInt());
                final boolean moved;
                moved = directory.renameTo(dir);
                if (!moved) {
                    logger.error("Can't rename cache dir, deleting files directly: from=" + directory + " to=" + dir);
                    // When the rename fails the original directory is deleted in place, which also
                    // lets the runnable below tell the two cases apart.
                    dir = directory;
                }

                final File finalDir = dir;

                final Runnable deleteDirectoryRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // Only a renamed directory is removed itself; when deleting in place the
                        // directory stays and only its contents go.
                        boolean deleteDir = !finalDir.equals(directory);
                        try {
                            filesDeleted[0] = FileUtils.deleteDirectory(finalDir.getAbsolutePath(), deleteDir, opener);
                        } catch (NotFoundException e) {
                            // Nothing to delete
                        }
                    }
                };

                if (purgeSynchronously) {
                    deleteDirectoryRunnable.run();
                } else {
                    // Asynchronous purges report -1 at once, since the count is not known until
                    // the thread finishes.
                    filesDeleted[0] = -1;
                    Thread thread = new Thread(deleteDirectoryRunnable);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    // A daemon thread does not keep the JVM alive, so a purge still running at
                    // exit may be left unfinished.
                    thread.setDaemon(true);
                    thread.start();
                }
            }
            return filesDeleted[0];
        } catch (Exception e) {
            // Every failure, including a failed thread start, is reported as
            // IllegalAccessException carrying only the message.
            throw new IllegalAccessException(e.getMessage());
        }
    }

}
