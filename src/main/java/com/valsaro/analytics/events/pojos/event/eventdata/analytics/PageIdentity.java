/*
 * Identifies a page by six string fields: fetch UUID, page id, name, type, page UUID and a webview
 * URL. Each is bound to its snake_case JSON key for Gson. Nothing links the fields to one another
 * or checks their format, so the page id and page UUID may be set independently or left null.
 * Plain setters fill one field at a time, while with methods return this for chaining.
 */
package com.valsaro.analytics.events.pojos.event.eventdata.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Page Identity
 */
public class PageIdentity
{
    @Expose
    @SerializedName( "fetch_uuid" )
    private String fetchUuid;

    @Expose
    @SerializedName( "page_id" )
    private String pageId;

    @Expose
    @SerializedName( "page_name" )
    private String pageName;

    @Expose
    @SerializedName( "page_type" )
    private String pageType;

    @Expose
    @SerializedName( "page_uuid" )
    private String pageUuid;

    /**
     * Stored as a plain String rather than a URL type, so a malformed value is rejected neither
     * when it is set nor when Gson writes it.
     */
    @Expose
    @SerializedName( "webview_url" )
    private String webviewUrl;

    public String getFetchUuid()
    {
        return this.fetchUuid;
    }

    public String getPageId()
    {
        return this.pageId;
    }

    public String getPageName()
    {
        return this.pageName;
    }

    public String getPageType()
    {
        return this.pageType;
    }

    public String getPageUuid()
    {
        return this.pageUuid;
    }

    public String getWebviewUrl()
    {
        return this.webviewUrl;
    }


    public void setFetchUuid( String fetchUuid )
    {
        this.fetchUuid = fetchUuid;
    }

    public void setPageId( String pageId )
    {
        this.pageId = pageId;
    }

    public void setPageName( String pageName )
    {
        this.pageName = pageName;
    }

    public void setPageType( String pageType )
    {
        this.pageType = pageType;
    }

    public void setPageUuid( String pageUuid )
    {
        this.pageUuid = pageUuid;
    }

    public void setWebviewUrl( String webviewUrl )
    {
        this.webviewUrl = webviewUrl;
    }


    /**
     * Each with method assigns one field and returns this. For example, new
     * PageIdentity().withPageId(id).withPageName(name) yields one object with those two fields set
     * and the other four null.
     */
    public PageIdentity withFetchUuid( String fetchUuid )
    {
        this.fetchUuid = fetchUuid;
        return this;
    }

    public PageIdentity withPageId( String pageId )
    {
        this.pageId = pageId;
        return this;
    }

    public PageIdentity withPageName( String pageName )
    {
        this.pageName = pageName;
        return this;
    }

    public PageIdentity withPageType( String pageType )
    {
        this.pageType = pageType;
        return this;
    }

    public PageIdentity withPageUuid( String pageUuid )
    {
        this.pageUuid = pageUuid;
        return this;
    }

    public PageIdentity withWebviewUrl( String webviewUrl )
    {
        this.webviewUrl = webviewUrl;
        return this;
    }
}
