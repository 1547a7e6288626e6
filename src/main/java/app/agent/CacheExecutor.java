package app.agent;

import app.client.Table;
import app.util.NamedThreadFactory;
import app.cache.files.ReaderOpener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs background work on one lazily created single-thread executor, which dropAccount shuts down
 * and clears so the next runAsync starts a fresh one.
 */
public class CacheExecutor extends BaseCacheUsage {
    public ExecutorService executor = null;

    public CacheExecutor(ReaderOpener context, Table table) {
        super(context, table);
    }

    @Override
    public void dropAccount(int timeout) {
        // Reads and clears the field without the lock runAsync takes, so a concurrent runAsync may
        // still hand work to the executor being shut down.
        if (executor != null) {
            executor.shutdown();
            try {
                // Waits at most timeout milliseconds; tasks still running after that keep running,
                // but the field is cleared anyway.
                executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // just exit quietly
            }
            executor = null;
        }
    }

    @Override
    public void runAsync(Runnable runnable) {
        ExecutorService current;
        // The lock ensures concurrent callers create at most one executor; the task is submitted
        // outside it so a slow execute never blocks other callers.
        synchronized (this) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CacheCleaner", 3));
            }
            current = executor;
        }
        current.execute(runnable);
    }
}
