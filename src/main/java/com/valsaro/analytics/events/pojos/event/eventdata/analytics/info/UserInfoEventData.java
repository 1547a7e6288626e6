package com.valsaro.analytics.events.pojos.event.eventdata.analytics.info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>userInfo event to store common user data.</p>
 *
 */
public class UserInfoEventData extends InfoObjectEvent {

    /**
     * The subscriber details nest as one JSON object under user_info; inherited fields from
     * InfoObjectEvent serialize beside it.
     */
    @SerializedName("user_info")
    @Expose
    private SubscriberDetail userInfo;

    /**
     * @return The userInfo
     */
    public SubscriberDetail getUserInfo() {
        return userInfo;
    }

    /**
     * @param userInfo The user_info
     */
    public void setUserInfo(SubscriberDetail userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * @param userInfo The userInfo
     * @return object
     */
    public UserInfoEventData withUserInfo(SubscriberDetail userInfo) {
        // Mutates in place and returns this; the SubscriberDetail is held by reference, not
        // copied.
        this.userInfo = userInfo;
        return this;
    }
}
