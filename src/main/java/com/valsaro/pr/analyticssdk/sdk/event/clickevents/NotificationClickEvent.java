/*
 * Builds a notification-click analytics event and either dispatches it or returns it as JSON. The
 * Builder's constructor requires the title, and the body, destination, parameter list and
 * component id are optional. The private constructor copies them, passing the notification values
 * to the inherited setters and keeping componentId in this class's own field. build() hands a new
 * instance to the EventRestructuring singleton and returns nothing, while returnJsonObject()
 * creates a separate instance and only serializes it, so calling both yields two distinct event
 * objects.
 */
package com.valsaro.pr.analyticssdk.sdk.event.clickevents;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.EventParameter;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.useraction.NotificationClick;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.EventRestructuring;

import java.util.List;

public class NotificationClickEvent extends NotificationClick {

    private String componentId;

    /**
     * Gson serializes non-transient fields reflectively, including those inherited from
     * NotificationClick, so componentId appears beside the inherited state. The string round trip
     * through JsonParser gives a JsonObject because a plain object serializes to a JSON object.
     */
    public JsonObject toJson() {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        String json = gson.toJson(this);
        return (JsonObject) JsonParser.parseString(json);
    }

    private NotificationClickEvent(Builder builder) {
        this.setNotificationTitle(builder.notificationTitle);
        this.setNotificationBody(builder.notificationBody);
        this.setNotificationDestination(builder.notificationDestination);
        this.setNotificationData(builder.eventParameterList);
        this.componentId = builder.componentId;
    }

    public static class Builder {

        private String componentId;
        private String notificationTitle;
        private String notificationBody;
        private String notificationDestination;
        private List<EventParameter> eventParameterList;

        public Builder(String notificationTitle) {
            this.notificationTitle = notificationTitle;
        }

        /**
         * Returns nothing; the event's only destination is
         * EventRestructuring.notificationClickEvent, and each call constructs a new event from the
         * builder's current values.
         */
        public void build() {
            NotificationClickEvent notificationClickEvent = new NotificationClickEvent(this);
            EventRestructuring.getInstance().notificationClickEvent(notificationClickEvent);
        }

        public Builder componentId(String componentId) {
            this.componentId = componentId;
            return this;
        }

        public Builder notificationBody(String notificationBody) {
            this.notificationBody = notificationBody;
            return this;
        }

        public Builder notificationDestination(String notificationDestination) {
            this.notificationDestination = notificationDestination;
            return this;
        }

        public Builder notificationEventParameterList(List<EventParameter> eventParameterList) {
            this.eventParameterList = eventParameterList;
            return this;
        }

        public JsonObject returnJsonObject() {
            NotificationClickEvent notificationClickEvent = new NotificationClickEvent(this);
            return notificationClickEvent.toJson();
        }

    }

}
