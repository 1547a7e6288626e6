/*
 * Adapts a Guava EventBus subscription for ConnectionTypeHolder events. The final onEvent forwards
 * each event to the subclass's handleEvent.
 */
package app.cache.manager;

public abstract class ConnectionEventHandler {
    public abstract void handleEvent(app.preferences.ConnectionTypeHolder connectionTypeHolder);

    @com.google.common.eventbus.Subscribe
    public final void onEvent(app.preferences.ConnectionTypeHolder connectionTypeHolder) {
        handleEvent(connectionTypeHolder);
    }
}
