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
        // Reads and clears the field under the lock runAsync takes, so a concurrent runAsync
        // never hands work to the executor being shut down.
        ExecutorService current;
        synchronized (this) {
            current = executor;
            executor = null;
        }
        if (current != null) {
            current.shutdown();
            try {
                // Waits at most timeout milliseconds; tasks still running after that keep running,
                // but the field is already cleared.
                current.awaitTermination(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // just exit quietly
            }
        }
    }

    @Override
    public void runAsync(Runnable runnable) {
        ExecutorService current;
        // The lock ensures concurrent callers create at most one executor and that the task is
        // submitted before dropAccount can take the executor away.
        synchronized (this) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CacheCleaner", 3));
            }
            current = executor;
            current.execute(runnable);
        }
    }
}
