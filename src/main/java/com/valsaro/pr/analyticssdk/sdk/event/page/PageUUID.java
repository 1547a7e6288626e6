package com.valsaro.pr.analyticssdk.sdk.event.page;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The page-view state the page builders share: the current view UUID and page id, and per page id
 * its view, page and fetch UUIDs and type, with the start time of each view.
 */
public class PageUUID {

    private static PageUUID instance;

    private UUID viewUUID;
    private String pageId;
    private final Map<String, UUID> viewUUIDs = new HashMap<>();
    private final Map<String, UUID> pageUUIDs = new HashMap<>();
    private final Map<String, UUID> fetchUUIDs = new HashMap<>();
    private final Map<String, String> pageTypes = new HashMap<>();
    private final Map<UUID, Long> startTimes = new HashMap<>();

    public static synchronized PageUUID getInstance() {
        if (instance == null) {
            instance = new PageUUID();
        }
        return instance;
    }

    public synchronized void newViewUUID() {
        viewUUID = UUID.randomUUID();
    }

    public synchronized UUID getViewUUID() {
        return viewUUID;
    }

    public synchronized UUID getViewUUID(String pageId) {
        return viewUUIDs.get(pageId);
    }

    public synchronized void setViewUUID(UUID viewUUID, String pageId) {
        viewUUIDs.put(pageId, viewUUID);
    }

    public synchronized String getPageId() {
        return pageId;
    }

    public synchronized void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** Makes the given id the current page id, also when another one was set before. */
    public synchronized void setPageIdFromExist(String pageId) {
        this.pageId = pageId;
    }

    public synchronized UUID getPageUUID(String pageId) {
        return pageUUIDs.get(pageId);
    }

    public synchronized void setPageUUID(String pageId, UUID pageUUID) {
        pageUUIDs.put(pageId, pageUUID);
    }

    public synchronized void clearPageUUID(String pageId) {
        pageUUIDs.remove(pageId);
    }

    public synchronized UUID getFetchUUID(String pageId) {
        return fetchUUIDs.get(pageId);
    }

    public synchronized void setFetchUUID(String pageId, UUID fetchUUID) {
        fetchUUIDs.put(pageId, fetchUUID);
    }

    public synchronized void clearFetchUUID(String pageId) {
        fetchUUIDs.remove(pageId);
    }

    public synchronized String getPageType(String pageId) {
        return pageTypes.get(pageId);
    }

    public synchronized void setPageType(String pageId, String pageType) {
        pageTypes.put(pageId, pageType);
    }

    /** Records now as the start of the view. */
    public synchronized void setTimeTracker(UUID viewUUID) {
        startTimes.put(viewUUID, System.currentTimeMillis());
    }

    /** The start of the view in milliseconds, or null when none was recorded. */
    public synchronized Long getTime(UUID viewUUID) {
        return startTimes.get(viewUUID);
    }
}
