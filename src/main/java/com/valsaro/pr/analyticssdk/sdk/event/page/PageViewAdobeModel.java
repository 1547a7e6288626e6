/*
 * Page-view event variant that keeps its own PageUUID bookkeeping, built either from a page type
 * and id alone or with a caller-supplied UUID. Both Builder constructors call newViewUUID on the
 * PageUUID singleton, capture the resulting view UUID in the final pageUUID field, and register it
 * for the page id together with setTimeTracker. The three-argument form also clears and re-seeds
 * the page's fetch and page UUID entries. build() forwards a new model to
 * EventRestructuring.pageViewAdobe, while returnJsonObject() only serializes a fresh instance.
 */
package com.valsaro.pr.analyticssdk.sdk.event.page;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.EventRestructuring;

import java.util.UUID;

public class PageViewAdobeModel {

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

    public PageViewAdobeModel(Builder builder) {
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

    public void setPageId(String pageId) {
        this.pageId = pageId;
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
            PageUUID.getInstance().newViewUUID();
            // This assignment must come after newViewUUID and before the registration calls below,
            // which read the field.
            this.pageUUID = PageUUID.getInstance().getViewUUID();
            PageUUID.getInstance().setPageId(pageId);
            PageUUID.getInstance().setViewUUID(pageUUID, pageId);
            PageUUID.getInstance().setTimeTracker(pageUUID);
        }

        /**
         * The pageUUID parameter shadows the field: only setPageUUID below receives the argument,
         * while the serialized pageUUID is the view UUID read from the singleton.
         */
        public Builder(String pageType, String pageId, UUID pageUUID) {
            this.pageType = pageType;
            this.pageId = pageId;
            //Initially PageUUID is cleared
            PageUUID.getInstance().newViewUUID();
            // Both per-page entries are cleared before new values are stored, so the page id ends
            // up with a newly generated random fetch UUID and the supplied page UUID.
            PageUUID.getInstance().clearFetchUUID(pageId);
            PageUUID.getInstance().clearPageUUID(pageId);
            this.pageUUID = PageUUID.getInstance().getViewUUID();
            //A new FetchUUID is created and the given PageUUID is stored for the page
            PageUUID.getInstance().setFetchUUID(pageId, UUID.randomUUID());
            PageUUID.getInstance().setPageId(pageId);
            PageUUID.getInstance().setViewUUID(this.pageUUID, pageId);
            PageUUID.getInstance().setTimeTracker(this.pageUUID);
            PageUUID.getInstance().setPageUUID(pageId, pageUUID);
        }

        public void build() {
            PageViewAdobeModel pageViewAdobeModel = new PageViewAdobeModel(this);
            EventRestructuring.getInstance().pageViewAdobe(pageViewAdobeModel);
        }

        public Builder componentId(String componentIdInfo) {
            this.componentIdInfo = componentIdInfo;
            return this;
        }

        public JsonObject returnJsonObject() {
            PageViewAdobeModel pageViewAdobeModel = new PageViewAdobeModel(this);
            return pageViewAdobeModel.toJson();
        }

        public Builder webUrl(String webUrl) {
            // As in PageEvent, a case-sensitive "Webview" page type sends the URL to
            // setPageIdFromExist, and a null pageType throws NullPointerException.
            if (this.pageType.equals("Webview")) {
                PageUUID.getInstance().setPageIdFromExist(webUrl);
            }
            this.webURL = webUrl;
            return this;
        }
    }

}
