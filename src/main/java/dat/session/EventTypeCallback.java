/*
 * Event broadcaster carrying EventTypeConfig values, created with no arguments.
 */
package dat.session;

import dat.session.flow.EventBroadcaster;

public final class EventTypeCallback extends EventBroadcaster<EventTypeConfig> {

    public EventTypeCallback() {
        super();
    }
}
