package dat.session.flow

/**
 * Sends [event] to whoever listens on this broadcaster.
 */
fun <T> EventBroadcaster<T>.broadcastTo(event: T) = send(event)
