/*
 * Holds one integer event type; the no-argument and marker constructors both pick the id of
 * EventType.Undefined.
 */
package dat.session;

import com.valsaro.datsdk.kiss.EventType;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class EventTypeConfig {
    private final int eventType;

    public EventTypeConfig(int eventType) {
        this.eventType = eventType;
    }

    public final int getEventType() {
        return this.eventType;
    }

    // Bit 0 of the mask selects the undefined event type as default
    public EventTypeConfig(int eventType, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? EventType.Undefined.getEventId() : eventType);
    }

    /**
     * Passes mask 1, so the eventType argument 0 is ignored in favour of Undefined's id.
     */
    public EventTypeConfig() {
        this(0, 1, null);
    }
}
