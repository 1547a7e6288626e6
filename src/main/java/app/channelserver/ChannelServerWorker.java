/*
 * Runs one selector loop on its own thread: it registers queued connections, waits for readiness,
 * and dispatches each ready key to the ServerConnection attached to it. Other threads hand work in
 * through enqueue and settle held requests through resolveBlockedDomain, and both wake the
 * selector under lock, the same monitor that guards opening and replacing it. Before a connecting
 * ClientHandler goes on, dispatchKey checks the policy and, when request-level blacklisting is on,
 * the blacklist; either can cancel the request or park it in blockedRequests under a fresh id
 * until resolveBlockedDomain decides. Each pass also handles selector spinning, derives the next
 * select timeout and closes or recycles finished connections.
 */
package app.channelserver;

import com.velledex.channelserver.BlockedRequestIdGenerator;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.blacklist.BlacklistManager;
import app.network.captiveprobe.ClientHandler;
import app.network.captiveprobe.ProxyContext;
import app.preferences.SpinDetector;
import app.util.text.TextBuilders;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * Worker thread that processes the channels registered with its selector.
 */
public class ChannelServerWorker extends Thread
{
    /**
     * Assigned at the start of run, so methods that log, including resolveBlockedDomain, expect
     * the thread to have started.
     */
    public Logger logger = null;
    /**
     * Opened in run and swapped in selectAndDispatch, both times under lock; enqueue and
     * resolveBlockedDomain call wakeup under the same lock.
     */
    public Selector selector;

    public final BlacklistManager blacklist;
    public final ProxyContext policy;
    /**
     * Read once from the global config at construction, so later config changes do not reach this
     * worker.
     */
    public final boolean requestLevelBlacklist;

    public Object lock = new Object();

    // requests held until the domain is allowed or blocked
    public final Map<Integer, ClientHandler> blockedRequests =
            new ConcurrentHashMap<>();

    /**
     * Set when reopening the selector fails; after that the spin handling in selectAndDispatch is
     * skipped on every later pass.
     */
    public boolean selectorBroken = false;

    /**
     * Checked only between passes in run, so a stop takes effect after the current select and
     * dispatch finish.
     */
    public boolean stopRequested = false;

    /**
     * Starts at 0, which makes the first Selector.select block until woken; each pass then resets
     * it to 30000 ms or a smaller per-connection override.
     */
    public long selectTimeout;

    public final SocketManager closer;

    public ChannelServerWorker(
            int number,
            BlacklistManager somedomains,
            ProxyContext settings,
            SocketManager closer)
    {
        // The thread name also reaches SpinDetector through getName in run.
        super(TextBuilders.concatIntSuffix("ChannelServerWorker-", number));
        this.blacklist = somedomains;
        this.policy = settings;
        requestLevelBlacklist = MoboConfigInstance.get().getGlobal().getBlacklistConfig().isEnableRequestLevelBlacklist();
        this.closer = closer;
    }

    /**
     * Enqueues a channel for addition to selector.
     *
     * @param connection channel to be registered
     * @return true if succesful
     */
    public boolean enqueue(ServerConnection connection)
    {
        // The queue is concurrent, so any thread may add; the connection is registered on the
        // worker thread at the start of the next pass, and wakeup ends a blocking select so that
        // happens promptly. Before run opens the selector, the connection just waits in the queue.
        pendingKeys.add(connection);
        synchronized (lock)
        {
            if (selector != null) {
                selector.wakeup();
            }
        }
        return true;
    }

    /**
     * Counts consecutive passes flagged as spinning; a pass that is not flagged resets it, and
     * going above 200 forces the selector to be reopened.
     */
    public int spinCount = 0;

    /**
     * Invalid keys are only logged, and keys with no attachment have their channel closed by
     * closer and are cancelled. For a connecting ClientHandler, the policy and blacklist gates
     * below can return early, which skips handleAccept, the expiry check and the pause handling
     * for this pass.
     */
    public final void dispatchKey(SelectionKey curKey, ArrayList<ServerConnection> newConns)
    {
        ServerConnection connection = (ServerConnection)curKey.attachment();
        if (!curKey.isValid()){
            logger.warn("Invalid key {}", curKey);
        } else if (connection == null){
            logger.debug("Orphaned key: channel {}", curKey.channel());

            closer.close(curKey.channel());

            curKey.cancel();
        } else {
            if (curKey.isConnectable()) {
                boolean isClientHandler = connection instanceof ClientHandler;
                if (isClientHandler){
                    ClientHandler clientHandler = (ClientHandler)connection;
                    // The policy is asked about the handler's port and target; a refused handler
                    // is cancelled and its key gets no further handling here.
                    if (!policy.isAllowed(clientHandler.port, clientHandler.getTargetUrl())){
                        logger.debug("app/host blocked: {} {}", clientHandler.port, clientHandler.getTargetUrl());
                        clientHandler.cancel();
                        return;
                    }
                    logger.debug("app/host allowed: {} {}", clientHandler.port, clientHandler.getTargetUrl());
                }

                // The blacklist gate applies only when a blacklist exists, it is enabled, and
                // request-level blacklisting was on at construction.
                boolean needsBlackList =
                        blacklist != null &&
                                blacklist.isBlacklistEnabled() &&
                                requestLevelBlacklist;
                if (needsBlackList && isClientHandler){
                    ClientHandler clientHandler = (ClientHandler) connection;
                    // A request already parked is left untouched until resolveBlockedDomain
                    // removes it; containsValue scans every held entry.
                    if (blockedRequests.containsValue(connection)) {
                        return;
                    }
                    else if (!clientHandler.cancelled
                            && blacklist.isBlockedHost(clientHandler.getTargetUrl())) {
                        // Hosts the blacklist already reports as blocked are cancelled at once,
                        // without parking the request.
                        logger.warn(TextBuilders.newStringBuilder("User blocked domain=")
                                .append(clientHandler.getTargetUrl())
                                .toString());
                        clientHandler.cancel();
                        return;
                    }
                    else if (!clientHandler.writeBlocked) {
                        boolean isBL = false;
                        boolean canPause = clientHandler.keepRunning;

                        boolean isPaused = false;
                        boolean isDomainBlacklisting = this.blacklist.isBlacklistEnabled();

                        // The lookup needs keepRunning still true, blacklisting enabled and a
                        // non-null target; otherwise only a trace line is written.
                        if (canPause && !isPaused && isDomainBlacklisting && clientHandler.getTargetUrl() != null) {
                            String hostname = clientHandler.getTargetUrl();
                            if (hostname != null) {
                                // A normalized host found in temporaryHosts skips shouldBlock and
                                // clears keepRunning, so this handler does not enter the lookup
                                // again.
                                if (blacklist.temporaryHosts.contains(BlacklistManager.normalize(hostname))) {
                                    if (logger.isTraceEnabled()) {
                                        logger.trace("isBlacklistCandidate: domain already checked: " + hostname);
                                    }
                                    clientHandler.keepRunning = false;
                                } else {
                                    // In both outcomes writeBlocked is set below; only a true
                                    // result parks the request.
                                    boolean found = blacklist.shouldBlock(hostname, false);
                                    if (found) {
                                        isBL = true;
                                        TextBuilders.warnConcat("isBlacklistCandidate: domain is blacklisted: ", hostname, logger);
                                    }
                                    clientHandler.writeBlocked = true;
                                }
                            }
                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace(TextBuilders.newStringBuilder("canPause=")
                                        .append(canPause)
                                        .append(" isPaused=")
                                        .append(isPaused)
                                        .append(" isDomainBlacklisting=")
                                        .append(this.blacklist.isBlacklistEnabled())
                                        .append(" hostname=")
                                        .append(clientHandler.getTargetUrl())
                                        .toString());
                            }
                        }

                        if (isBL) {
                            // hold the request until resolveBlockedDomain is called with its id
                            Integer uid = BlockedRequestIdGenerator.INSTANCE.getNextId();
                            // The id keys the held handler here and is passed with the host to
                            // policy.putSetting; the return that follows leaves the key unhandled
                            // this pass.
                            blockedRequests.put(uid, clientHandler);
                            policy.putSetting(clientHandler.getTargetUrl(), uid);

                            return;
                        }
                    }
                }
            }

            // A true result ends the connection: it is closed, detached and its key cancelled,
            // then added to newConns once so the end of selectAndDispatch can recycle it when
            // isFinished.
            if (connection.handleAccept(curKey)) {
                connection.close();

                curKey.attach(null);
                curKey.cancel();
                if (!newConns.contains(connection)) {
                    newConns.add(connection);
                }
            }

            // This runs for every connection that reaches this point, including one just closed
            // above.
            connection.onSelectorAttached(selector);

            if (connection.isExpired()) {
                connection.onTimeout();
            }

            // A paused connection is queued again, so it is registered afresh at the start of the
            // next pass, and the wakeup in enqueue keeps that pass from waiting out the full
            // timeout.
            if (connection.isPaused()) {
                enqueue(connection);
            }
        }
    }

    /**
     * Replaced together with the selector; after the ready keys, its keySet is drained and each
     * key in it is dispatched.
     */
    public KeyRegistry registry;
    public final Queue<ServerConnection> pendingKeys = new ConcurrentLinkedQueue<>();

    /**
     * One loop pass, in this order: register queued connections, select, handle spinning, dispatch
     * ready keys and then registry keys, derive the next timeout while sweeping dead keys, and
     * recycle finished connections. newConns belongs to run and carries over between passes.
     */
    public final void selectAndDispatch(
            SpinDetector spinDetector,
            ArrayList<ServerConnection> newConns)
    {
        while (true)
        {
            // Drains the queue until empty; a connection whose register throws is logged and not
            // queued again.
            ServerConnection connection = pendingKeys.poll();
            if (connection == null) {
                break;
            }
            try
            {
                connection.register(new ServerConnection.SelectorBinding(selector, registry));
            }
            catch (CancelledKeyException cke)
            {
                logger.error(connection.toString(), cke);
            }
            catch (IOException ex)
            {
                logger.error("ChannelServerWorker", ex);
            }
        }

        try
        {
            // Exceptions are logged and the pass continues; an interrupt is only logged here, and
            // run notices it before the next pass.
            selector.select(selectTimeout);
            if (isInterrupted())
            {
                logger.warn("select interrupted, exiting");
            }
        }
        catch (CancelledKeyException ex)
        {
            logger.error("Key cancelled on select", ex);
        }
        catch (NullPointerException ex)
        {
            logger.error("WTF! 1", ex);
        }
        catch (IOException ex)
        {
            logger.error("ChannelServerWorker.select", ex);
        }

        Set<SelectionKey> readyKeys;
        Iterator<SelectionKey> iter;

        // The selector never clears this set itself, which is why each key is removed from it
        // before dispatch further down.
        readyKeys = selector.selectedKeys();
        iter = readyKeys.iterator();

        // Selector keeps waking up without ready keys: close idle keys, or reopen it
        if (spinDetector.check(iter.hasNext(), null) &&
                !selectorBroken)
        {
            // Example: with registered keys that stay idle, the 201st consecutive flagged pass
            // reopens the selector; with no keys registered, the first flagged pass does.
            spinCount++;
            Set<SelectionKey> keys = selector.keys();
            if (keys.isEmpty() || spinCount > 200)
            {
                try
                {
                    // Closing the selector deregisters every key on it, and the new registry
                    // starts empty; doing the swap under lock means enqueue and
                    // resolveBlockedDomain wake whichever selector is current.
                    synchronized (lock)
                    {
                        spinCount = 0;
                        selector.close();
                        selector = Selector.open();
                        registry = new KeyRegistry();
                    }
                    logger.error("Reopened selector");
                }
                catch (IOException ex)
                {
                    logger.error("Can't reopen selector ", ex);
                    // Once this is set, the spin branch above no longer runs on later passes.
                    selectorBroken = true;
                    policy.setBlockListPath("Selector spin");
                }
            }
            else
            {
                // Keys with interest or ready ops are kept; a key with neither is closed unless
                // its connection isPending.
                for (SelectionKey curKey : keys)
                {
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                "Spinning: checking key {}, attachment={}, interestOps={}, readyOps={}, acceptable={}, connectable={}, readable={}, valid={}, writable={}",
                                curKey,
                                curKey.attachment(),
                                curKey.interestOps(),
                                curKey.readyOps(),
                                curKey.isAcceptable(),
                                curKey.isConnectable(),
                                curKey.isReadable(),
                                curKey.isValid(),
                                curKey.isWritable());
                    }

                    boolean closeKey;
                    if (curKey.interestOps() != 0 || curKey.readyOps() != 0)
                    {
                        /*
                         * The key has interest ops that may cause
                         * it to be handled, don't close it.
                         */
                        closeKey = false;

                    }
                    else
                    {
                        ServerConnection connection = (ServerConnection)
                                curKey.attachment();
                        if (connection != null &&
                                connection.isPending())
                        {
                            /*
                             * The connection is serving from cache,
                             * don't close it.
                             */
                            closeKey = false;
                            if (logger.isDebugEnabled() && connection != null)
                            {
                                if (connection.isPending())
                                {
                                    logger.debug(
                                            "spinning: not closing key serving from cache {} {}",
                                            curKey,
                                            curKey.attachment());
                                }
                            }
                        }
                        else
                        {
                            closeKey = true;
                        }
                    }

                    // The connection is closed and unregistered so the registry no longer
                    // dispatches its key, and then the key is cancelled.
                    if (closeKey)
                    {
                        logger.error("Spinning: closing key {} {}",
                                curKey,
                                curKey.attachment());

                        ServerConnection connection = (ServerConnection)
                                curKey.attachment();
                        if (connection != null)
                        {
                            connection.close();
                            registry.unregister(connection);
                        }

                        curKey.cancel();
                    }
                }
            }
        }
        else
        {
            // Any pass that is not flagged resets the count, so only consecutive spinning passes
            // add up toward 200.
            spinCount = 0;
        }

        // Handle keys that are ready for I/O.
        while (iter.hasNext())
        {
            SelectionKey curKey = iter.next();
            // Removing the key before dispatch keeps the next select from reporting it again
            // unless it becomes ready again.
            iter.remove();
            dispatchKey(curKey, newConns);
        }
        // Dispatch the keys held by the registry.
        Iterator<SelectionKey> keyIterator = registry.keySet.iterator();
        // Each registry key is removed as it is dispatched, so it is handled once per entry; a key
        // that is also in the selected set can be dispatched twice in one pass.
        while (keyIterator.hasNext()) {
            SelectionKey key = keyIterator.next();

            keyIterator.remove();
            dispatchKey(key, newConns);
        }

        // Example: if the non-persistent connections carry overrides of 5000 and 12000 ms, the
        // next select waits at most 5000 ms; with no overrides it waits 30000 ms.
        selectTimeout = 30000L;
        for (SelectionKey curKey : selector.keys())
        {
            ServerConnection connection = (ServerConnection)
                    curKey.attachment();

            if (connection != null && !connection.isPersistent())
            {
                Long timeout = connection.getTimeout();
                if (timeout != null)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(
                                connection + " has override connection timeout " +
                                        timeout);
                    }
                    selectTimeout = Math.min(timeout,
                            selectTimeout);
                    // Expiry is checked here only for connections with an override; others are
                    // checked in dispatchKey when their key is dispatched.
                    if (connection.isExpired())
                    {
                        logger.debug("Connection timed out " + connection);
                        connection.onTimeout();
                    }
                }
            }

            // Unlike connections in newConns, these are recycled at once rather than after
            // isFinished.
            if (connection == null)
            {
                logger.debug("Cancelling orphaned key {}: channel {}", curKey, curKey.channel());
                closer.close(curKey.channel());
                curKey.cancel();
            }
            else if (connection.isClosed())
            {
                logger.debug("Closing shouldClosed {}", connection);
                curKey.attach(null);
                curKey.cancel();
                connection.close();
                connection.recycle();
            }
            else if (!curKey.channel().isOpen() && !connection.isKeepOpen())
            {
                logger.warn("Channel not open " + connection);
                curKey.attach(null);
                curKey.cancel();
                connection.close();
                connection.recycle();
            }
        }

        // Connections stay in newConns across passes until isFinished, then are recycled and
        // dropped.
        for (Iterator<ServerConnection> i = newConns.iterator(); i.hasNext();) {
            ServerConnection connection = i.next();
            if (connection.isFinished()) {
                logger.debug("Recycling " + connection);
                i.remove();
                connection.recycle();
            }
        }
    }

    /**
     * Callable from any thread. It removes the held request by id and returns false if nothing is
     * held under it, including on a second call for the same id. Allow adds the host to the
     * blacklist's allowed hosts and clears keepRunning; since writeBlocked is already set, the
     * next dispatch goes on to handleAccept. Deny blocks the host and cancels the handler. The
     * hostname is used as given, not read from the handler.
     */
    public boolean resolveBlockedDomain(int uid, boolean allow, String hostname)
    {
        ClientHandler connection = blockedRequests.remove(uid);
        if (connection != null)
        {
            if (allow)
            {
                TextBuilders.warnConcat("Allowing domain=", hostname, logger);
                blacklist.allowHost(hostname);
                connection.log.warn("Resume");
                connection.keepRunning = false;
            }
            else
            {
                TextBuilders.warnConcat("Blocking domain=", hostname, logger);
                blacklist.blockHost(hostname);
                connection.cancel();
            }
            synchronized (lock)
            {
                // Wakes the loop so the held key is dispatched again without waiting out the
                // select timeout.
                selector.wakeup();
            }
            return true;
        }

        return false;
    }

    /**
     * Opens the selector and registry under lock, then runs passes until interrupted or
     * stopRequested; an exception from a pass is logged and the loop goes on. A failure outside
     * the passes, including Selector.open, reaches the outer catches, and the selector is closed
     * in finally in every case.
     */
    public void run()
    {
        try
        {
            logger = MoboLogger.INSTANCE.getLogger(this.getClass().getName());

            // Passed to every pass as newConns, so connections waiting for isFinished survive
            // between passes.
            ArrayList<ServerConnection> activeConnections =
                    new ArrayList<>();

            synchronized (lock)
            {
                selector = Selector.open();
                registry = new KeyRegistry();
            }
            SpinDetector spinDetector =
                    new SpinDetector(getName(),
                            200L,
                            1000L);

            while (true)
            {
                if (this.isInterrupted() || stopRequested)
                {
                    break;
                }

                try
                {
                    selectAndDispatch(spinDetector, activeConnections);
                }
                catch (Exception er)
                {
                    logger.warn("Error processing run loop", er);
                }
            }

            // Reached only on a normal exit from the loop; every attached connection is closed and
            // every key cancelled.
            for (SelectionKey key : selector.keys()) {
                ServerConnection connection = (ServerConnection)key.attachment();
                if (connection != null) {
                    connection.close();
                }
                key.cancel();
            }
        }
        catch (IOException ex)
        {
            logger.error("Could not open selector", ex);
            policy.setBlockListPath("ChannelServerWorker abnormal termination");
        }
        catch (Throwable ex)
        {
            logger.error("Unexpected error", ex);
            policy.setBlockListPath("ChannelServerWorker abnormal termination");
        }
        finally
        {
            logger.warn("Exiting run loop");
            // The selector may still be null if opening it failed.
            synchronized (lock)
            {
                if (selector != null)
                {
                    try
                    {
                        selector.close();
                    }
                    catch (IOException ex)
                    {
                        logger.error("Could not close selector properly.", ex);
                    }
                }
            }
        }
    }
}
