/*
 * Describes one rendered card through four string fields: background, card id, render UUID and
 * variant id. SerializedName binds each one to a snake_case JSON key for Gson. No field is
 * validated or required, and unset ones stay null.
 */
package com.valsaro.analytics.events.pojos.event.eventdata.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardIdentity
{
    /**
     * Expose acts as a filter only when Gson is built with excludeFieldsWithoutExposeAnnotation;
     * otherwise every field is serialized regardless.
     */
    @Expose
    @SerializedName( "card_background" )
    private String cardBackground;

    @Expose
    @SerializedName( "card_id" )
    private String cardId;

    @Expose
    @SerializedName( "card_render_uuid" )
    private String cardRenderUuid;

    @Expose
    @SerializedName( "variant_id" )
    private String variantId;


    public String getCardBackground()
    {
        return this.cardBackground;
    }

    public String getCardId()
    {
        return this.cardId;
    }

    public String getCardRenderUuid()
    {
        return this.cardRenderUuid;
    }

    public String getVariantId()
    {
        return this.variantId;
    }


    public void setCardBackground( String cardBackground )
    {
        this.cardBackground = cardBackground;
    }

    public void setCardId( String cardId )
    {
        this.cardId = cardId;
    }

    public void setCardRenderUuid( String cardRenderUuid )
    {
        this.cardRenderUuid = cardRenderUuid;
    }

    public void setVariantId( String variantId )
    {
        this.variantId = variantId;
    }


    /**
     * Assigns the field and returns this same instance, so the with methods mutate the card rather
     * than produce copies, and events sharing one instance share these changes.
     */
    public CardIdentity withCardBackground( String cardBackground )
    {
        this.cardBackground = cardBackground;
        return this;
    }

    public CardIdentity withCardId( String cardId )
    {
        this.cardId = cardId;
        return this;
    }

    public CardIdentity withCardRenderUuid( String cardRenderUuid )
    {
        this.cardRenderUuid = cardRenderUuid;
        return this;
    }

    public CardIdentity withVariantId( String variantId )
    {
        this.variantId = variantId;
        return this;
    }

}
