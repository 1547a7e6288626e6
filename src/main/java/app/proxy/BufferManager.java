package app.proxy;

/**
 * Names the socket handles of proxy sessions (app.proxy.net.SocketHandle).
 */
public interface BufferManager {
    /** A TCP or UDP socket owned by one session. */
    interface SessionHandle {
    }
}
