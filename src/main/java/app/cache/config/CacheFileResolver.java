/*
 * Works out the data file and the response-header file for one cached resource under a cache
 * directory, and creates that directory if needed. The data file name is built from the path and
 * file name, or, when global config enables content-disposition or URL data file names, read as a
 * reference through CacheMapFile, and in that case the pair is flagged for compressed storage.
 * Both files come back in a CacheFilePair.
 */
package app.cache.config;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.CacheDirectories;
import app.cache.CacheEntry;
import app.cache.CacheMapFile;

import java.io.File;

import org.slf4j.Logger;

public class CacheFileResolver implements CacheFileProvider {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheFileResolver.class.getName());

    public CacheFilePair resolveCacheFiles(Account account, String pathForCachedData, String cacheFileName, String cachePath) {
        boolean storeCompressed = false;
        CacheFilePair cachePair;

        File cachedFile = null;
        File headerFile = null;

        // With a null path both files stay null and a pair of nulls, flagged uncompressed, is
        // returned.
        if (pathForCachedData != null) {
            String accountUid = null;
            if (account != null) {
                accountUid = CacheDirectories.getAccountDirectory(account.getUid());
            }

            String dataFileName;
            try {
                GlobalConfig global = MoboConfigInstance.get().getGlobal();
                if (!global.getEnableDatafileContentDisposition() && !global.getEnableDatafileUrl()) {
                    dataFileName = CacheEntry.buildFileName(pathForCachedData, cacheFileName);
                } else {
                    // look up the real data file name in the cache map
                    dataFileName = new CacheMapFile(pathForCachedData, accountUid).readReference();
                    storeCompressed = true;
                }
            } catch (NotFoundException e) {
                dataFileName = CacheEntry.buildFileName(pathForCachedData, cacheFileName);
            }
            String headerFileName = CacheEntry.joinName(pathForCachedData, "responseheaders");
            try {
                File cacheFilePath = new File(cachePath);
                // mkdirs returns false when the directory already exists, so a failure is reported
                // only if the directory is still missing afterwards.
                boolean created = cacheFilePath.mkdirs();
                if (!created && !cacheFilePath.exists()) {
                    throw new IllegalStateException("Unable to create cache dir: " + cacheFilePath.getAbsolutePath());
                }
                cachedFile = new File(cachePath, dataFileName);
                headerFile = new File(cachePath, headerFileName);
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
                headerFile = null;
            }
            logger.debug(dataFileName + " " + headerFileName);

        }
        // The header file is passed in the directory slot of the pair.
        cachePair = new CacheFilePair(headerFile, cachedFile, storeCompressed);
        return cachePair;
    }
}
