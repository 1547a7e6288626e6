package com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.CardIdentity;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.PageIdentity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>Trigger when an individual Card starts loading on a page.</p>
 *
 */
public class CardLoadStart extends LifecycleEvent {

    /**
     * Card and page identity let this start be paired with the matching CardLoadStop.
     */
    @SerializedName("card_identity")
    @Expose
    private CardIdentity cardIdentity;

    @SerializedName("page_identity")
    @Expose
    private PageIdentity pageIdentity;

    /**
     * @return The cardIdentity
     */
    public CardIdentity getCardIdentity() {
        return cardIdentity;
    }

    /**
     * @return The pageIdentity
     */
    public PageIdentity getPageIdentity() {
        return pageIdentity;
    }

    /**
     * @param cardIdentity The card_identity
     */
    public void setCardIdentity(CardIdentity cardIdentity) {
        this.cardIdentity = cardIdentity;
    }

    /**
     * @param pageIdentity The page_identity
     */
    public void setPageIdentity(PageIdentity pageIdentity) {
        this.pageIdentity = pageIdentity;
    }

    /**
     * @param cardIdentity The cardIdentity
     * @return object
     */
    public CardLoadStart withCardIdentity(CardIdentity cardIdentity) {
        // Returns this same instance after setting, for chaining.
        this.cardIdentity = cardIdentity;
        return this;
    }

    /**
     * @param pageIdentity The pageIdentity
     * @return object
     */
    public CardLoadStart withPageIdentity(PageIdentity pageIdentity) {
        this.pageIdentity = pageIdentity;
        return this;
    }
}
