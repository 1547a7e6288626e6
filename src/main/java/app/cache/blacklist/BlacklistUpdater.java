/*
 * Receives blacklist URLs through SyncCallback.onItems, downloads each into a DownloadDirectory,
 * and on reset replays every downloaded file into the BlacklistDao with a BlacklistLoader. Both
 * jobs run on one single-thread executor, so queued downloads and processing never overlap and run
 * in submission order. The processing flag, returned by isReady, is true only while a processing
 * job runs.
 */
package app.cache.blacklist;

import com.velledex.utilities.logging.MoboLogger;

import datausage.store.BlacklistDao;
import datausage.store.SyncCallback;
import app.preferences.Callback;
import app.cache.files.GzipStreamCopier;
import app.cache.files.ReaderOpener;
import app.cache.files.StreamCopier;
import app.cache.files.UrlDownloader;
import app.cache.files.ZipStreamCopier;
import app.util.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Downloads blacklist files from the given URLs and uses them to update the blacklist.
 */
public class BlacklistUpdater implements SyncCallback {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(BlacklistUpdater.class.getName());

    public final DownloadDirectory fileStore;
    public final BlacklistDao manager;
    public final ExecutorService executor;
    public boolean processing = false;

    /**
     * Each instance creates its own executor thread and DownloadDirectory, which makes the
     * directory on disk.
     */
    @Inject
    public BlacklistUpdater(ReaderOpener config, BlacklistDao manager) {
        // Serialize processing
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("BlacklistUpdater",
                3));
        this.manager = manager;
        fileStore = new DownloadDirectory(config);
    }

    @Override
    public boolean isReady() {
        return processing;
    }

    @Override
    public void reset() {
        // Both entry points return without queueing work when the store reports the feature
        // disabled.
        if (!manager.isBlacklistEnabled()) {
            logger.warn("Skipping blacklist processing, feature unavailable");
            return;
        }

        logger.warn("Enqueuing blacklist file processing");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    processing = true;
                    // One loader and one OffsetTracker serve every file of this run, so the
                    // tracker's call counter carries across files.
                    final BlacklistLoader loader = new BlacklistLoader(new OffsetTracker(manager),
                            manager);
                    fileStore.forEachFile(new Callback<File>() {
                        @Override
                        public void callback(File file) {
                            loader.processFile(file);
                        }
                    });
                    logger.warn("Done processing blacklist files");
                } catch (Exception e) {
                    logger.error("Error processing file", e);
                } finally {
                    // Cleared in finally, so an exception from any file still ends the processing
                    // state.
                    processing = false;
                }
            }
        });
    }

    /**
     * Downloads each URL into the download directory on the background
     * executor and returns immediately. A failed download is logged and
     * its file removed.
     */
    @Override
    public void onItems(final List<String> items) {
        if (!manager.isBlacklistEnabled()) {
            logger.warn("Skipping blacklist processing, feature unavailable");
            return;
        }

        logger.warn("Enqueuing blacklist file downloads");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UrlDownloader downloader = new UrlDownloader();
                    for (String url : items) {
                        url.toLowerCase();
                        StreamCopier streamCopier;
                        // The "gzip" test must come first, since a URL ending in "gzip" also ends
                        // in "zip"; e.g. "list.gzip" gets the gzip copier, "list.zip" the zip one,
                        // "list.txt" the plain one.
                        if (url.endsWith("gzip")) {
                            streamCopier = new GzipStreamCopier();
                        } else if (url.endsWith("zip")) {
                            streamCopier = new ZipStreamCopier();
                        } else {
                            streamCopier = new PlainStreamCopier();
                        }
                        try {
                            long size = downloader.download(url, streamCopier, fileStore.openOutput(url));
                            logger.warn("Downloaded url=" + url + " uncompressed size=" + size);
                        } catch (IOException e) {
                            logger.warn("Error downloading url: " + url, e);
                            // Deletes the partial output by the same URL-to-name mapping
                            // openOutput used, then continues with the next URL.
                            fileStore.removeFile(url);
                        }
                    }
                } catch (Exception e) {
                    // Any other exception ends the loop and skips the remaining URLs.
                    logger.warn("Error downloading blacklist file", e);
                }
                logger.warn("Done downloading blacklist files");
            }
        });
    }
}
