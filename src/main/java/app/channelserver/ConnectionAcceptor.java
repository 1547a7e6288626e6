/*
 * Listens on a non-blocking server socket and turns each accept-ready selection key into a client
 * connection. For each key it accepts the client channel, counts it with the socket manager, asks
 * the configured router for a handler, and hands that handler to the TcpServer for round-robin
 * scheduling. register must run first: it binds the channel and attaches this object to the key,
 * so the selector sends accept events back here. The remaining lifecycle methods return fixed
 * values, marking the acceptor as readable and persistent, and never idle, finished or expired.
 */
package app.channelserver;

import com.velledex.utilities.logging.MoboLogger;

import app.network.captiveprobe.RequestRouter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

/**
 * Accepts client connections and passes them to the appropriate handler
 */
public class ConnectionAcceptor implements ServerConnection {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ConnectionAcceptor.class.getSimpleName());

    /**
     * Supplies the bind address and port, and the handler factory, which handleAccept casts to
     * RequestRouter.
     */
    public final ServerConfig config;
    /**
     * handleAccept casts this to TcpServer, so the context passed in must be a TcpServer.
     */
    public final ServerContext session;
    public SocketManager socketManager;

    /**
     * Stays null until register opens it; close checks for that.
     */
    public ServerSocketChannel serverChannel;

    public ConnectionAcceptor(ServerConfig config, ServerContext session, SocketManager socketManager) {
        this.config = config;
        this.session = session;
        this.socketManager = socketManager;
    }

    /**
     * Returns false on every path. A key that is invalid or not acceptable is only logged. An
     * IOException from accepting or from building the handler is logged and not rethrown, so the
     * selector loop keeps running.
     */
    @Override
    public boolean handleAccept(SelectionKey key) {
        if (key.isValid() && key.isAcceptable()) {
            try {
                ServerSocketChannel sch = (ServerSocketChannel) key.channel(); // A-a-a-a-a ! this is not SocketChannel
                SocketChannel channel = sch.accept(); // But this is !!!

                // The open-socket count rises as soon as the channel is accepted, before any
                // handler exists for it.
                socketManager.incrementOpenSocket();

                if (logger.isDebugEnabled()) {
                    logger.debug( "New Connection request... ");
                }
                // The router builds the handler for this channel, and the handler is then queued
                // on a worker rather than run on this thread.
                ServerConnection sc = ((RequestRouter) config.handlerFactory).handleConnection(channel, session);

                TcpServer conn = (TcpServer) session;
                conn.dispatch(sc);
            } catch (IOException ex) {
                logger.error("Can't accept client connection!", ex);
            }
        } else {
            logger.error("Received invalid connection request " );
        }

        return false;
    }

    /**
     * Binds with a backlog of 1000 and switches to non-blocking mode before registering, since a
     * blocking channel cannot be registered with a selector. Bind or register failures are logged
     * and rethrown to the caller.
     */
    @Override
    public void register(SelectorBinding binding) throws IOException {
        try {
            serverChannel = ServerSocketChannel.open();
            serverChannel.socket().bind(new InetSocketAddress(config.address, config.port), 1000);
            serverChannel.configureBlocking(false);
            // Passing this as the key attachment is what lets the selector route accept events
            // back to handleAccept.
            serverChannel.register(binding.selector, SelectionKey.OP_ACCEPT, this);
        } catch (IOException ex) {
            logger.error("Can't init server connection!", ex);
            throw ex;
        }
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    /**
     * Errors while closing are swallowed. The field is not cleared, so a second call closes the
     * same channel again.
     */
    @Override
    public void close() {
        if (serverChannel != null) {
            try {
                serverChannel.close();
                logger.info("Closed serverSocketChannel");
            } catch (IOException e) {
                // ignore
            }
        }
    }

    @Override
    public boolean isPending() {
        return false;
    }

    @Override
    public Long getTimeout() {
        return null;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean isIdle() {
        return false;
    }

    @Override
    public void onIdle() {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onSelectorAttached(Selector selector) {

    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public void recycle() {

    }

    /**
     * Returning true keeps the listening socket out of timeout handling.
     */
    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean isKeepOpen() {
        return false;
    }
}
