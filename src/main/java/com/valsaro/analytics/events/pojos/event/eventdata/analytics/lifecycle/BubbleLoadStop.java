package com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.BubbleIdentity;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.CardIdentity;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.EventParameter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * <p>Trigger when an individual Bubble is loaded(stop) in a card.</p>
 *
 */
public class BubbleLoadStop extends LifecycleStopEvent {

    /**
     * Mirrors BubbleLoadStart field for field but extends LifecycleStopEvent, so the stop side
     * picks up whatever that base adds.
     */
    @SerializedName("bubble_identity")
    @Expose
    private BubbleIdentity bubbleIdentity;

    @SerializedName("card_identity")
    @Expose
    private CardIdentity cardIdentity;

    /**
     * Null by default, so the key is left out of output until a list is assigned.
     */
    @SerializedName("bubble_data")
    @Expose
    private List<EventParameter> bubbleData = null;

    /**
     * @return The bubbleData
     */
    public List<EventParameter> getBubbleData() {
        // Hands out the internal list directly, not a copy.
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
    public BubbleLoadStop withBubbleData(List<EventParameter> bubbleData) {
        // Keeps the given list reference; it is not copied.
        this.bubbleData = bubbleData;
        return this;
    }

    /**
     * @param bubbleIdentity The bubbleIdentity
     * @return object
     */
    public BubbleLoadStop withBubbleIdentity(BubbleIdentity bubbleIdentity) {
        this.bubbleIdentity = bubbleIdentity;
        return this;
    }

    /**
     * @param cardIdentity The cardIdentity
     * @return object
     */
    public BubbleLoadStop withCardIdentity(CardIdentity cardIdentity) {
        this.cardIdentity = cardIdentity;
        return this;
    }
}
