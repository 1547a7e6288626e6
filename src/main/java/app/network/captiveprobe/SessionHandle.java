package app.network.captiveprobe;

/**
 * The sockets of one proxied session, for the path manager to bind to a network
 * (bound.BoundSessionHandle).
 */
public interface SessionHandle {
}
