package com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.CardIdentity;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.PageIdentity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>Trigger when an individual Card stops loading on a page.</p>
 *
 */
public class CardLoadStop extends LifecycleStopEvent {

    @SerializedName("card_identity")
    @Expose
    private CardIdentity cardIdentity;

    /**
     * Boxed, so an unset value is null and omitted, distinct from an explicit false.
     */
    @SerializedName("download_state")
    @Expose
    private Boolean downloadState;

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
     * @return The downloadState
     */
    public Boolean getDownloadState() {
        // Can be null; check before unboxing.
        return downloadState;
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
     * @param downloadState The download_state
     */
    public void setDownloadState(Boolean downloadState) {
        this.downloadState = downloadState;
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
    public CardLoadStop withCardIdentity(CardIdentity cardIdentity) {
        this.cardIdentity = cardIdentity;
        return this;
    }

    /**
     * @param downloadState The downloadState
     * @return object
     */
    public CardLoadStop withDownloadState(Boolean downloadState) {
        // Accepts null, which drops download_state from default Gson output.
        this.downloadState = downloadState;
        return this;
    }

    /**
     * @param pageIdentity The pageIdentity
     * @return object
     */
    public CardLoadStop withPageIdentity(PageIdentity pageIdentity) {
        // Mutates and returns this; fields are held by reference.
        this.pageIdentity = pageIdentity;
        return this;
    }
}
