package com.valsaro.analytics.events.pojos.event.eventdata.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Names the page view an event happened in.
 */
public class PageViewReference
{
    @Expose
    @SerializedName( "view_uuid" )
    private String viewUuid;

    @Expose
    @SerializedName( "page_id" )
    private String pageId;

    @Expose
    @SerializedName( "page_uuid" )
    private String pageUuid;

    @Expose
    @SerializedName( "fetch_uuid" )
    private String fetchUuid;

    @Expose
    @SerializedName( "page_type" )
    private String pageType;

    @Expose
    @SerializedName( "webview_url" )
    private String webviewUrl;

    public String getViewUuid()
    {
        return this.viewUuid;
    }

    public String getPageId()
    {
        return this.pageId;
    }

    public String getFetchUuid()
    {
        return this.fetchUuid;
    }

    public String getPageType()
    {
        return this.pageType;
    }

    public String getWebviewUrl()
    {
        return this.webviewUrl;
    }

    public void setViewUuid( String viewUuid )
    {
        this.viewUuid = viewUuid;
    }

    public void setPageId( String pageId )
    {
        this.pageId = pageId;
    }

    public void setPageUuid( String pageUuid )
    {
        this.pageUuid = pageUuid;
    }

    public void setFetchUuid( String fetchUuid )
    {
        this.fetchUuid = fetchUuid;
    }

    public PageViewReference withViewUuid( String viewUuid )
    {
        this.viewUuid = viewUuid;
        return this;
    }

    public PageViewReference withPageId( String pageId )
    {
        this.pageId = pageId;
        return this;
    }

    public PageViewReference withPageUuid( String pageUuid )
    {
        this.pageUuid = pageUuid;
        return this;
    }

    public PageViewReference withFetchUuid( String fetchUuid )
    {
        this.fetchUuid = fetchUuid;
        return this;
    }

    public PageViewReference withPageType( String pageType )
    {
        this.pageType = pageType;
        return this;
    }

    public PageViewReference withWebviewUrl( String webviewUrl )
    {
        this.webviewUrl = webviewUrl;
        return this;
    }
}
