package app.cache.manager;

/**
 * Event-bus subscriber base; subclasses receive connection-type events through handleEvent.
 */
public abstract class ConnectionEventHandler {
    public abstract void handleEvent(app.preferences.ConnectionTypeHolder connectionTypeHolder);

    @f.c.b.e.f_2
    public final void onEvent(app.preferences.ConnectionTypeHolder connectionTypeHolder) {
        handleEvent(connectionTypeHolder);
    }
}
