package app.channelserver;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Callbacks the selector loop uses to drive one connection through readiness, timeout and close.
 */
public interface ServerConnection {

    /**
     * Check that connection has pending data
     * @return true if it is pending
     */
    boolean isPending();

    /**
     * If certain moment of time need to enforce timeout on connection then return timeout millis
     * from this method, NULL otherwise
     * @return timeout in millis
     */
    Long getTimeout();

    /**
     * Checks if connection is closed
     * @return true if it is
     */
    boolean isClosed();

    /**
     * @return true if connection is idle
     */
    boolean isIdle();

	/**
     * Signal to connection that it was idle
     */
    void onIdle();

    boolean isReadable();

    boolean isWritable();

    void onReady();

    void onSelectorAttached(Selector selector);

    void close();

    boolean isFinished();

    boolean handleAccept(SelectionKey key);

    void onTimeout();

    void register(SelectorBinding sb) throws IOException;

    abstract boolean isPaused();

    boolean isExpired();

    /**
     * Hands the connection back to its pool once it is closed or finished
     */
    void recycle();

    /**
     * @return true if the connection takes no part in timeouts (a listening socket)
     */
    boolean isPersistent();

    /**
     * @return true if the connection stays registered after its channel closed
     */
    boolean isKeepOpen();

    /**
     * Data object holding a selector and a registry to use for event dispatch
     */
    class SelectorBinding {

        public final Selector selector;
        public final KeyRegistry keyHandler;

        public SelectorBinding(Selector selector, KeyRegistry keyHandler) {
            this.selector = selector;
            this.keyHandler = keyHandler;
        }

    }

}
