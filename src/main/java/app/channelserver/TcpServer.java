/*
 * Owns a fixed array of ChannelServerWorker threads and hands each ServerConnection to the next
 * worker in turn. start builds and starts workerCount workers, dispatch enqueues connections
 * round-robin, and shutdown detaches the array and stops each worker. All three share the workers
 * array and the nextWorker index, guarded by the monitor of the description string. When dispatch
 * finds no workers, it logs, optionally writes a thread dump, and reports to the ProxyContext
 * watchdog.
 */
package app.channelserver;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.cache.blacklist.BlacklistManager;
import app.network.captiveprobe.ProxyContext;
import app.preferences.Assertions;
import app.util.text.TextBuilders;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Dispatches accepted connections round-robin to a fixed set of worker threads.
 */
public class TcpServer implements ServerContext {
    /**
     * Thread dumps are written to the user directory as logs/tracedump-<epoch millis>.txt.
     */
    public final static String tracedumpPrefix = MoboPaths.USER_DIR.getValue() + "/logs/tracedump-";
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(TcpServer.class.getSimpleName());
    public final ServerConfig config;
    /**
     * Null before start and after shutdown; dispatch treats null as a failure to schedule.
     */
    public ChannelServerWorker[] workers;
    public final String description;
    /**
     * Index of the worker that gets the next connection. With 3 workers it cycles 0, 1, 2, 0. It
     * is not reset on restart, which stays in range because the worker count comes from the final
     * config.
     */
    public int nextWorker = 0;
    /**
     * Set by start, and used only on dispatch's failure path.
     */
    public ProxyContext watchdog;

    public TcpServer(ServerConfig config) {
        this.config = config;
        this.description = TextBuilders.newStringBuilder("TcpServer on port ").append(config.port).toString();
    }

    /**
     * Enqueues under the lock, so two threads cannot pick the same index or skip one while
     * advancing it.
     */
    public void dispatch(ServerConnection connection) {
        if (logger.isDebugEnabled())
            logger.debug("{} scheduling, workers={} workerIndex={}", connection, Arrays.toString(workers), nextWorker);
        boolean dispatched = false;
        // description is final and belongs to this instance, so it serves as the lock shared with
        // start and shutdown.
        synchronized(description) {
            if (workers != null) {
                workers[nextWorker].enqueue(connection);
                if (logger.isInfoEnabled())
                    logger.info(connection + " was assigned to worker #: " + nextWorker);
                // Advances and wraps the index. For example, with 4 workers, index 3 becomes (3 +
                // 1) % 4 = 0.
                nextWorker = (nextWorker + 1) % workers.length;
                dispatched = true;
            }
        }
        // Reached only when workers is null, that is, before start or after shutdown.
        if (!dispatched) {
            logger.error("Unable to schedule " + connection + " restarting");
            // A thread dump is written only when the TRACE_DUMP preference is on.
            if (watchdog.getDispatcher().getBoolean(MelvinorPreference.TRACE_DUMP)) {
                try {
                    Assertions.writeThreadDump(tracedumpPrefix + System.currentTimeMillis() + ".txt");
                } catch (IOException e) {
                    logger.error("Error writing thread dump");
                }
            }
            // Hands the failure text to the watchdog through setBlockListPath.
            watchdog.setBlockListPath("ChannelServerWorker not responding");
        }
    }

    /**
     * Hands the listening connection to a worker, whose selector binds it and accepts clients.
     */
    public void setAcceptor(ConnectionAcceptor acceptor) {
        // The acceptor goes through the same rotation as client connections, so it takes one
        // worker slot.
        dispatch(acceptor);
    }

    /**
     * Throws if workers already exist, so shutdown must come between two starts. Every worker is
     * built before any is started, and each gets its index, the shared managers and the watchdog.
     */
    public void start(BlacklistManager blacklistManager, ProxyContext proxyServer, SocketManager socketManager) {
        synchronized(description) {
            if (workers != null) {
                throw new UnsupportedOperationException("Please shutdown connector!");
            }
            if (logger.isInfoEnabled()) {
                logger.info(TextBuilders.newStringBuilder("Starting ").append(description).append(" with ").append(config.workerCount).append(" workers").toString());
            }
            watchdog = proxyServer;
            workers = new ChannelServerWorker[config.workerCount];
            for (int i = 0; i < workers.length; i++) {
                workers[i] = new ChannelServerWorker(i, blacklistManager, watchdog, socketManager);
            }
            for (ChannelServerWorker worker : workers) {
                worker.start();
            }
        }
        if (logger.isInfoEnabled()) {
            logger.info(description + " started");
        }
    }

    /**
     * Stops the workers one after another: it sets stopRequested, interrupts the thread, then
     * joins it. If this thread is interrupted while joining, it restores its interrupt flag and
     * moves on without waiting for that worker.
     */
    public void shutdown() {
        ChannelServerWorker[] stopping;
        // Setting workers to null under the lock stops dispatch using them and allows start to be
        // called again.
        synchronized(description) {
            stopping = workers;
            workers = null;
        }
        if (stopping == null) {
            logger.warn(description + " already been shutdown");
            return;
        }
        TextBuilders.warnBuilder(TextBuilders.newStringBuilder("Starting shutdown "),description, logger);
        for (ChannelServerWorker worker : stopping) {
            logger.warn("Stopping worker {}", worker.getName());
            worker.stopRequested = true;
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        logger.warn(description + " was shutdown");
    }
}
