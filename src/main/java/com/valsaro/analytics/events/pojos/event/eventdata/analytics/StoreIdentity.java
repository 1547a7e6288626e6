/*
 * Describes a store by definition, id and type strings plus a latitude and longitude, all mapped
 * by Gson to snake_case keys. The coordinates are boxed Doubles, so an unknown position can stay
 * null and, under Gson's default settings, be left out of the output. Setters and chainable with
 * methods assign values directly without range checks.
 */
package com.valsaro.analytics.events.pojos.event.eventdata.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Store Identity Information
 */
public class StoreIdentity
{
    @Expose
    @SerializedName( "store_definition" )
    private String storeDefinition;

    @Expose
    @SerializedName( "store_id" )
    private String storeId;

    /**
     * If this is null, reading it into a primitive double unboxes it and throws
     * NullPointerException, so test getStoreLat for null first.
     */
    @Expose
    @SerializedName( "store_lat" )
    private Double storeLat;

    @Expose
    @SerializedName( "store_long" )
    private Double storeLong;

    @Expose
    @SerializedName( "store_type" )
    private String storeType;


    public String getStoreDefinition()
    {
        return this.storeDefinition;
    }

    public String getStoreId()
    {
        return this.storeId;
    }

    public Double getStoreLat()
    {
        return this.storeLat;
    }

    public Double getStoreLong()
    {
        return this.storeLong;
    }

    public String getStoreType()
    {
        return this.storeType;
    }

    public void setStoreDefinition( String storeDefinition )
    {
        this.storeDefinition = storeDefinition;
    }

    public void setStoreId( String storeId )
    {
        this.storeId = storeId;
    }

    public void setStoreLat( Double storeLat )
    {
        this.storeLat = storeLat;
    }

    public void setStoreLong( Double storeLong )
    {
        this.storeLong = storeLong;
    }

    public void setStoreType( String storeType )
    {
        this.storeType = storeType;
    }

    public StoreIdentity withStoreDefinition( String storeDefinition )
    {
        this.storeDefinition = storeDefinition;
        return this;
    }

    public StoreIdentity withStoreId( String storeId )
    {
        this.storeId = storeId;
        return this;
    }

    /**
     * No bounds are applied, so a value outside the usual latitude range of -90 to 90 is stored
     * and serialized exactly as given.
     */
    public StoreIdentity withStoreLat( Double storeLat )
    {
        this.storeLat = storeLat;
        return this;
    }

    public StoreIdentity withStoreLong( Double storeLong )
    {
        this.storeLong = storeLong;
        return this;
    }

    public StoreIdentity withStoreType( String storeType )
    {
        this.storeType = storeType;
        return this;
    }

}
