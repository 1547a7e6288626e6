/*
 * Builds a multi-request whose one item is a 3GPP authentication request. Each constructor creates
 * that request, keeps it in authRequest and appends its JSON to the inherited jsonItems list.
 * MultiRequest.toJson later wraps that list in a JSON array.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable.Creator;

/**
 * Request class for the 3GPP authentication sub-phase request
 */
public class MultiRequestWith3GppAuth extends MultiRequest {
    public X3GppAuthenticationRequest authRequest;
    public MultiRequestWith3GppAuth(String deviceId,
                                    String imsiEap,
                                    String akaToken) {

        authRequest = new X3GppAuthenticationRequest(deviceId, imsiEap, null,
                                                     null);

        jsonItems.add(authRequest.toJson());
    }

    public MultiRequestWith3GppAuth(String deviceId,
                                    String imsiEap,
                                    String akaToken,
                                    String akaChallengeRsp,
                                    int msecs) {

        authRequest = new X3GppAuthenticationRequest(deviceId, imsiEap, null,
                                                     akaChallengeRsp);

        // The timestamp must be set before the toJson call below, because jsonItems keeps a string
        // snapshot. Later changes to authRequest do not reach the item list.
        authRequest.timestamp = msecs;

        jsonItems.add(authRequest.toJson());
    }

    /**
     * Only jsonItems is restored from the parcel, so authRequest stays null on instances rebuilt
     * this way.
     */
    public MultiRequestWith3GppAuth(Parcel in) {
        super(in);
    }

    public static final Creator<MultiRequestWith3GppAuth> CREATOR = new Creator<MultiRequestWith3GppAuth>() {
        @Override
        public MultiRequestWith3GppAuth createFromParcel(Parcel in) {
            return new MultiRequestWith3GppAuth(in);
        }

        @Override
        public MultiRequestWith3GppAuth[] newArray(int size) {
            return new MultiRequestWith3GppAuth[size];
        }
    };
}
