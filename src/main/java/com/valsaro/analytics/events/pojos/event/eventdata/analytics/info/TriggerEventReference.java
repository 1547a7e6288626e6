package com.valsaro.analytics.events.pojos.event.eventdata.analytics.info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>Reference to an event by client event id and event type.</p>
 *
 */
public class TriggerEventReference {

    /**
     * Together these two strings point at another event; nothing here checks that the referenced
     * event exists or that the type matches it.
     */
    @SerializedName("client_event_id")
    @Expose
    private String clientEventId;

    @SerializedName("event_type")
    @Expose
    private String eventType;

    /**
     * @return The clientEventId
     */
    public String getClientEventId() {
        return clientEventId;
    }

    /**
     * @return The eventType
     */
    public String getEventType() {
        return eventType;
    }

    /**
     * @param clientEventId The client_event_id
     */
    public void setClientEventId(String clientEventId) {
        this.clientEventId = clientEventId;
    }

    /**
     * @param eventType The event_type
     */
    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * @param clientEventId The clientEventId
     * @return object
     */
    public TriggerEventReference withClientEventId(String clientEventId) {
        // Chaining setter: mutates and returns this same instance.
        this.clientEventId = clientEventId;
        return this;
    }

    /**
     * @param eventType The eventType
     * @return object
     */
    public TriggerEventReference withEventType(String eventType) {
        this.eventType = eventType;
        return this;
    }
}
