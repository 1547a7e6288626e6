package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

/**
 * One sub-phase response of a multi response: its result and error codes.
 */
public abstract class Response extends BaseResponse {
    @SerializedName("responseCode") public int responseCode;
    @SerializedName("errorCode") public int errorCode;

    public Response(Parcel in) {
        responseCode = in.readInt();
        errorCode = in.readInt();
    }
}
