/*
 * Holds the name, price and idp_soc value of an international data pass as three strings that Gson
 * maps to snake_case keys. Setters and chainable with methods assign these fields directly.
 */
package com.valsaro.analytics.events.pojos.event.eventdata.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Identity of an international data pass product
 */
public class InternationalDataPassIdentity
{
    @Expose
    @SerializedName( "idp_name" )
    private String idpName;

    /**
     * The price is text, not a number, so whatever formatting the source supplies is kept as is,
     * and no parsing or arithmetic happens here.
     */
    @Expose
    @SerializedName( "idp_price" )
    private String idpPrice;

    @Expose
    @SerializedName( "idp_soc" )
    private String idpSoc;


    public String getIdpName()
    {
        return this.idpName;
    }

    public String getIdpPrice()
    {
        return this.idpPrice;
    }

    public String getIdpSoc()
    {
        return this.idpSoc;
    }


    public void setIdpName( String idpName )
    {
        this.idpName = idpName;
    }

    public void setIdpPrice( String idpPrice )
    {
        this.idpPrice = idpPrice;
    }

    public void setIdpSoc( String idpSoc )
    {
        this.idpSoc = idpSoc;
    }


    public InternationalDataPassIdentity withIdpName( String idpName )
    {
        this.idpName = idpName;
        return this;
    }

    public InternationalDataPassIdentity withIdpPrice( String idpPrice )
    {
        this.idpPrice = idpPrice;
        return this;
    }

    public InternationalDataPassIdentity withIdpSoc( String idpSoc )
    {
        this.idpSoc = idpSoc;
        return this;
    }

}
