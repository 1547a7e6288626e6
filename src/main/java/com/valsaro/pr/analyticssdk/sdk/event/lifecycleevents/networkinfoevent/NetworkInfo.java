package com.valsaro.pr.analyticssdk.sdk.event.lifecycleevents.networkinfoevent;

/**
 * Radio network type (the SDK's own codes) and cell signal strength in dBm.
 */
public class NetworkInfo {

    public int networkType;
    public String networkStrength;

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setNetworkStrength(String networkStrength) {
        this.networkStrength = networkStrength;
    }
}
