/*
 * Represents a page event tied to a freshly generated view UUID in the PageUUID singleton.
 * Constructing the Builder mutates that singleton, so creating a builder changes shared page state
 * even if build() is never called. build() both forwards the event to EventRestructuring.pageEvent
 * and returns its JSON.
 */
package com.valsaro.pr.analyticssdk.sdk.event.page;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.EventRestructuring;

import java.util.UUID;

/**
 * Module: AnalyticsSDK
 * Component: PageEvent
 */

public class PageEvent {

    private String pageType;
    private UUID pageUUID;
    private String pageId;
    private String webURL;

    public JsonObject toJson() {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        String json = gson.toJson(this);
        return (JsonObject) JsonParser.parseString(json);
    }

    public PageEvent(Builder builder) {
        this.pageType = builder.pageType;
        this.pageUUID = builder.pageUUID;
        this.pageId = builder.pageId;
        this.webURL = builder.webURL;
    }

    public String getPageId() {
        return pageId;
    }

    public String getPageType() {
        return pageType;
    }

    public UUID getPageUUID() {
        return pageUUID;
    }

    public String getWebURL() {
        return webURL;
    }

    public static class Builder {

        private final String pageType;
        private final UUID pageUUID;
        private String pageId;
        private String webURL;

        public Builder(String pageType, String pageId) {
            this.pageType = pageType;
            this.pageId = pageId;
            // Order matters: getViewUUID is read after newViewUUID and setPageId, so pageUUID
            // captures the singleton's state after both calls.
            PageUUID.getInstance().newViewUUID();
            PageUUID.getInstance().setPageId(pageId);
            this.pageUUID = PageUUID.getInstance().getViewUUID();
        }

        public JsonObject build() {
            PageEvent pageEvent = new PageEvent(this);
            EventRestructuring.getInstance().pageEvent(pageEvent);
            return pageEvent.toJson();
        }

        public Builder webUrl(String webUrl) {
            // The check is an exact, case-sensitive match on "Webview", and a null pageType throws
            // NullPointerException here; for web views the URL is also passed to
            // setPageIdFromExist.
            if (this.pageType.equals("Webview")) {
                PageUUID.getInstance().setPageIdFromExist(webUrl);
            }
            this.webURL = webUrl;
            return this;
        }
    }

}
