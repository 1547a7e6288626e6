/*
 * A 3GPP authentication multi-request that adds no fields of its own. Each constructor passes
 * straight to MultiRequestWith3GppAuth, and CREATOR rebuilds instances from a parcel that holds
 * only the JSON item list.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable.Creator;

public class AkaTokenRequestWith3GppAuth extends MultiRequestWith3GppAuth {
    /**
     * Creates a new instance of {@link AkaTokenRequestWith3GppAuth}.
     * @param deviceId Device ID
     * @param imsiEap Signaling Authentication SDK generated IMSI_EAP string
     */
    public AkaTokenRequestWith3GppAuth(
                                        String deviceId,
                                        String imsiEap) {

        // Passes null as the parent's akaToken, so the single queued JSON item carries no
        // challenge response.
        super(deviceId, imsiEap, null);
    }

    public AkaTokenRequestWith3GppAuth(String deviceId,
                                       String imsiEap,
                                       String akaToken,
                                       int msecs) {

        // The akaToken argument goes into the parent's akaChallengeRsp parameter, and msecs
        // becomes the request timestamp. The parent's own akaToken parameter gets null.
        super(deviceId, imsiEap, null, akaToken, msecs);
    }

    public AkaTokenRequestWith3GppAuth(Parcel in) {
        super(in);
    }

    public static final Creator<AkaTokenRequestWith3GppAuth> CREATOR = new Creator<AkaTokenRequestWith3GppAuth>() {
        @Override
        public AkaTokenRequestWith3GppAuth createFromParcel(Parcel in) {
            return new AkaTokenRequestWith3GppAuth(in);
        }

        @Override
        public AkaTokenRequestWith3GppAuth[] newArray(int size) {
            return new AkaTokenRequestWith3GppAuth[size];
        }
    };
}
