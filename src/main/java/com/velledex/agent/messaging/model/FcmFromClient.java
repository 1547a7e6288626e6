package com.velledex.agent.messaging.model;

/**
 * The device's Firebase token, sent to the console in a ClientMessage.
 */
public class FcmFromClient {

    private String fcmToken;

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
