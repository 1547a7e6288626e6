/*
 * Models the end of a page view with an elapsed duration, for dispatch or for JSON export. The
 * Builder computes the duration when it is constructed: it asks the PageUUID singleton for the
 * view UUID of the given page id and the time recorded for that UUID, then subtracts that time
 * from the current clock. The page-view start builders in this SDK call setViewUUID and
 * setTimeTracker on that same singleton. build() forwards a new model to
 * EventRestructuring.pageViewStop, while returnJsonObject() only serializes a fresh one.
 */
package com.valsaro.pr.analyticssdk.sdk.event.lifecycleevents;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.activity.PageViewStop;
import com.valsaro.pr.analyticssdk.sdk.event.page.PageUUID;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.EventRestructuring;

import java.util.UUID;

/**
 * Module: AnalyticsSDK
 * Component: PageViewStopModel
 */

public class PageViewStopModel extends PageViewStop {

    private String pageType;
    private String pageId;
    private String webPageURL;
    /**
     * This field backs the overridden getDuration and setDuration; because Gson reads fields
     * rather than getters, the JSON key is durationInMills.
     */
    private Long durationInMills;
    private String componentIdInfo;

    public JsonObject toJson() {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        String json = gson.toJson(this);
        return (JsonObject) JsonParser.parseString(json);
    }

    public PageViewStopModel(Builder builder) {
        this.pageType = builder.pageType;
        this.pageId = builder.pageId;
        this.webPageURL = builder.webPageUrl;
        this.durationInMills = builder.durationInMills;
        this.componentIdInfo = builder.componentIdInfo;
    }

    public String getComponentIdInfo() {
        return componentIdInfo;
    }

    @Override
    public Long getDuration() {
        return durationInMills;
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

    @Override
    public void setDuration(Long durationInMills) {
        this.durationInMills = durationInMills;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public static class Builder {

        private String pageType;
        private Long durationInMills;
        private String pageId;
        private String webPageUrl;
        private String componentIdInfo;

        public Builder(String pageType, String pageId) {
            this.pageType = pageType;
            this.pageId = pageId;
            // The duration is fixed here, not in build(), so time between creating the builder and
            // calling build is not counted. Example: a recorded time of 1,000,000 ms and a current
            // time of 1,004,500 ms give 4,500.
            try {
                UUID pageUUIDTemp = PageUUID.getInstance().getViewUUID(this.pageId);
                durationInMills = System.currentTimeMillis() - PageUUID.getInstance().getTime(pageUUIDTemp);
            } catch (NullPointerException nullPointerException) {
                durationInMills = 0L;
            }
        }

        public void build() {
            PageViewStopModel pageViewStop = new PageViewStopModel(this);
            EventRestructuring.getInstance().pageViewStop(pageViewStop);
        }

        public Builder componentId(String componentIdInfo) {
            this.componentIdInfo = componentIdInfo;
            return this;
        }

        public JsonObject returnJsonObject() {
            PageViewStopModel pageViewStopModel = new PageViewStopModel(this);
            return pageViewStopModel.toJson();
        }

        public Builder webPageUrl(String url) {
            this.webPageUrl = url;
            return this;
        }
    }

}
