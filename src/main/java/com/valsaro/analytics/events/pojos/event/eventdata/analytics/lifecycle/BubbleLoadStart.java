package com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.BubbleIdentity;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.CardIdentity;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.EventParameter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * <p>Trigger when an individual Bubble is loaded(start) in a card.</p>
 *
 */
public class BubbleLoadStart extends LifecycleEvent {

    /**
     * Start and stop events share these keys, so one bubble load can be paired by matching bubble
     * and card identity.
     */
    @SerializedName("bubble_identity")
    @Expose
    private BubbleIdentity bubbleIdentity;

    @SerializedName("card_identity")
    @Expose
    private CardIdentity cardIdentity;

    /**
     * Explicitly null rather than empty, so with Gson's default settings the key is omitted until
     * a list is set.
     */
    @SerializedName("bubble_data")
    @Expose
    private List<EventParameter> bubbleData = null;

    /**
     * @return The bubbleData
     */
    public List<EventParameter> getBubbleData() {
        // Returns the held list itself; edits by the caller change what gets serialized.
        return bubbleData;
    }

    /**
     * @return The bubbleIdentity
     */
    public BubbleIdentity getBubbleIdentity() {
        return bubbleIdentity;
    }

    /**
     * @return The cardIdentity
     */
    public CardIdentity getCardIdentity() {
        return cardIdentity;
    }

    /**
     * @param bubbleData The bubble_data
     */
    public void setBubbleData(List<EventParameter> bubbleData) {
        this.bubbleData = bubbleData;
    }

    /**
     * @param bubbleIdentity The bubble_identity
     */
    public void setBubbleIdentity(BubbleIdentity bubbleIdentity) {
        this.bubbleIdentity = bubbleIdentity;
    }

    /**
     * @param cardIdentity The card_identity
     */
    public void setCardIdentity(CardIdentity cardIdentity) {
        this.cardIdentity = cardIdentity;
    }

    /**
     * @param bubbleData The bubbleData
     * @return object
     */
    public BubbleLoadStart withBubbleData(List<EventParameter> bubbleData) {
        // Stores the caller's list by reference; later additions to it appear in this event.
        this.bubbleData = bubbleData;
        return this;
    }

    /**
     * @param bubbleIdentity The bubbleIdentity
     * @return object
     */
    public BubbleLoadStart withBubbleIdentity(BubbleIdentity bubbleIdentity) {
        this.bubbleIdentity = bubbleIdentity;
        return this;
    }

    /**
     * @param cardIdentity The cardIdentity
     * @return object
     */
    public BubbleLoadStart withCardIdentity(CardIdentity cardIdentity) {
        this.cardIdentity = cardIdentity;
        return this;
    }
}
