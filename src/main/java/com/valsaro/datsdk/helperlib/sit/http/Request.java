package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

/**
 * One sub-phase request of a multi request: its phase name, the device and the time it was made.
 */
public abstract class Request extends BaseRequest {
    @SerializedName("timestamp") public int timestamp;
    @SerializedName("phase") public String phase;
    @SerializedName("device-id") public String deviceId;

    public Request(String phase, String deviceId) {
        this.phase = phase;
        this.deviceId = deviceId;
    }

    public Request(Parcel in) {
        timestamp = in.readInt();
        phase = in.readString();
        deviceId = in.readString();
    }
}
