package com.valsaro.pr.analyticssdk.sdk.event.schemabuilders;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.PageViewReference;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle.LifecycleEvent;
import com.valsaro.myaccount.events.pojos.collector.event.ClientSideEvent;
import com.valsaro.pr.analyticssdk.sdk.activationid.ActivationId;
import com.valsaro.pr.analyticssdk.sdk.activationid.TraceId;
import com.valsaro.pr.analyticssdk.sdk.event.clickevents.NotificationClickEvent;
import com.valsaro.pr.analyticssdk.sdk.event.lifecycleevents.PageViewStopModel;
import com.valsaro.pr.analyticssdk.sdk.event.page.PageEvent;
import com.valsaro.pr.analyticssdk.sdk.event.page.PageUUID;
import com.valsaro.pr.analyticssdk.sdk.event.page.PageViewAdobeModel;
import com.valsaro.pr.analyticssdk.sdk.event.page.PageViewStartModel;
import com.valsaro.pr.connectionsdk.sdk.ConnectionSdk;
import com.valsaro.pr.eventcollector.EventCollector;
import com.valsaro.shared.events.pojos.event.eventdata.sessionaware.EventDataWithSession;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Turns each analytics model into a client-side collector event (type, time, client version and
 * the model as event_data, with the session ids) and queues it with the EventCollector.
 */
public class EventRestructuring {

    public static final String PAGE_VIEW_START = "analytics.page_view_start";
    public static final String PAGE_VIEW_STOP = "analytics.page_view_stop";
    public static final String PAGE = "analytics.page";
    public static final String PAGE_VIEW_ADOBE = "analytics.page_view_adobe";
    public static final String NOTIFICATION_CLICK = "analytics.notification_click";
    public static final String GENERIC = "analytics.generic";

    private static EventRestructuring instance;

    private final Gson gson = new Gson();

    public static synchronized EventRestructuring getInstance() {
        if (instance == null) {
            instance = new EventRestructuring();
        }
        return instance;
    }

    public void pageViewStart(PageViewStartModel event) {
        event.setSourcePageViewReference(pageViewReference(event.getPageId()));
        record(PAGE_VIEW_START, withSession(event).toJson());
    }

    public void pageViewStop(PageViewStopModel event) {
        event.setSourcePageViewReference(pageViewReference(event.getPageId()));
        record(PAGE_VIEW_STOP, withSession(event).toJson());
    }

    public void pageEvent(PageEvent event) {
        record(PAGE, event.toJson());
    }

    public void pageViewAdobe(PageViewAdobeModel event) {
        record(PAGE_VIEW_ADOBE, event.toJson());
    }

    public void notificationClickEvent(NotificationClickEvent event) {
        record(NOTIFICATION_CLICK, withSession(event).toJson());
    }

    public void lifecycleEvent(String eventType, LifecycleEvent event) {
        record(eventType, gson.toJsonTree(withSession(event)).getAsJsonObject());
    }

    public void genericEvent(Map<String, String> eventData) {
        record(GENERIC, gson.toJsonTree(eventData).getAsJsonObject());
    }

    private <T extends EventDataWithSession> T withSession(T event) {
        event.setActivationUuid(toString(ActivationId.getInstance().getActivationUuid()));
        event.setTraceId(toString(TraceId.getInstance().getTraceId()));
        return event;
    }

    private PageViewReference pageViewReference(String pageId) {
        PageUUID pages = PageUUID.getInstance();
        return new PageViewReference()
                .withPageId(pageId)
                .withViewUuid(toString(pages.getViewUUID(pageId)))
                .withPageUuid(toString(pages.getPageUUID(pageId)))
                .withFetchUuid(toString(pages.getFetchUUID(pageId)))
                .withPageType(pages.getPageType(pageId));
    }

    private static String toString(UUID uuid) {
        return uuid == null ? null : uuid.toString();
    }

    private void record(String eventType, JsonObject eventData) {
        ClientSideEvent event = new ClientSideEvent();
        event.setEventType(eventType);
        event.setTimestamp(new Date());
        event.setClientVersion(ConnectionSdk.getApplicationVersionName());
        JsonObject json = gson.toJsonTree(event).getAsJsonObject();
        json.add("event_data", eventData);
        EventCollector.addEvent(eventType, gson.toJson(json));
    }
}
