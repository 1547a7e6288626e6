package com.valsaro.pr.analyticssdk.sdk.event.schemabuilders;

import android.content.Context;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle.LifecycleEvent;

import java.util.Map;

/**
 * Entry of the analytics SDK for app-wide events: foreground start and stop, and generic events.
 */
public class TmoAnalytics {

    public static final String APP_LAUNCH = "analytics.app_launch";
    public static final String FOREGROUND_START = "analytics.foreground_start";
    public static final String FOREGROUND_STOP = "analytics.foreground_stop";

    /** The app came to the foreground; appLaunch tells a fresh launch from a return. */
    public static LifecycleBuilder foregroundStartEvent(Context context, boolean appLaunch) {
        return new LifecycleBuilder(appLaunch ? APP_LAUNCH : FOREGROUND_START);
    }

    public static LifecycleBuilder foregroundStopEvent(Context context) {
        return new LifecycleBuilder(FOREGROUND_STOP);
    }

    /** Records the given fields as one generic event. */
    public static void genericEvent(Map<String, String> eventData) {
        EventRestructuring.getInstance().genericEvent(eventData);
    }

    public static class LifecycleBuilder {

        private final String eventType;
        private final LifecycleEvent event = new LifecycleEvent();

        LifecycleBuilder(String eventType) {
            this.eventType = eventType;
        }

        public LifecycleBuilder componentId(String componentId) {
            event.setComponentId(componentId);
            return this;
        }

        public void build() {
            EventRestructuring.getInstance().lifecycleEvent(eventType, event);
        }
    }
}
