/*
 * Marks the start of a page view and records it in the PageUUID singleton under the page id: a new
 * view UUID with a time tracker, a separate random page UUID, the page id and the page type. The
 * page-view stop builder later queries the same singleton by page id to compute a duration.
 * build() hands a new model to EventRestructuring.pageViewStart, while returnJsonObject()
 * serializes a fresh one without dispatching it.
 */
package com.valsaro.pr.analyticssdk.sdk.event.page;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.activity.PageViewStart;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.EventRestructuring;

import java.util.UUID;

/**
 * Module: AnalyticsSDK
 * Component: PageViewStartModel
 */

public class PageViewStartModel extends PageViewStart {

    private String pageType;
    private UUID pageUUID;
    private String pageId;
    private String webPageURL;
    private String componentIdInfo;

    public JsonObject toJson() {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        String json = gson.toJson(this);
        return (JsonObject) JsonParser.parseString(json);
    }

    public PageViewStartModel(Builder builder) {
        this.pageType = builder.pageType;
        this.pageUUID = builder.pageUUID;
        this.pageId = builder.pageId;
        this.webPageURL = builder.webURL;
        this.componentIdInfo = builder.componentIdInfo;
    }

    public String getComponentIdInfo() {
        return componentIdInfo;
    }

    public String getPageId() {
        return pageId;
    }

    public String getPageType() {
        return pageType;
    }

    public String getWebPageURL() {
        return webPageURL;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public static class Builder {

        private final String pageType;
        private final UUID pageUUID;
        private String pageId;
        private String webURL;
        private String componentIdInfo;

        public Builder(String pageType, String pageId) {
            this.pageType = pageType;
            this.pageId = pageId;
            //PageUUID - Set Unique UUID for view
            UUID pageUUIDTemp = UUID.randomUUID();
            PageUUID.getInstance().newViewUUID();
            this.pageUUID = PageUUID.getInstance().getViewUUID();
            // All registration happens in the constructor, so it takes effect even if build() is
            // never called.
            PageUUID.getInstance().setViewUUID(pageUUID, pageId);
            PageUUID.getInstance().setTimeTracker(pageUUID);
            PageUUID.getInstance().setPageUUID(pageId, pageUUIDTemp);
            PageUUID.getInstance().setPageIdFromExist(pageId);
            PageUUID.getInstance().setPageType(pageId, pageType);
        }

        public void build() {
            PageViewStartModel pageViewStartModel = new PageViewStartModel(this);
            EventRestructuring.getInstance().pageViewStart(pageViewStartModel);
        }

        public Builder componentId(String componentIdInfo) {
            this.componentIdInfo = componentIdInfo;
            return this;
        }

        /**
         * Each call builds a new model from the builder's current values and sends nothing.
         */
        public JsonObject returnJsonObject() {
            PageViewStartModel pageViewStartModel = new PageViewStartModel(this);
            return pageViewStartModel.toJson();
        }

        public Builder webUrl(String webUrl) {
            // The check is case-sensitive, and a null pageType throws NullPointerException. For
            // web views the URL goes to setPageIdFromExist, after the constructor has already
            // passed the page id to it.
            if (this.pageType.equals("Webview")) {
                PageUUID.getInstance().setPageIdFromExist(webUrl);
            }
            this.webURL = webUrl;
            return this;
        }
    }

}
