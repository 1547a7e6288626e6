/*
 * Decodes the first item of a multi-response as the 3GPP authentication response as soon as the
 * item list arrives, either through setJsonItems or from a parcel.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable.Creator;

import java.util.ArrayList;

/**
 * Response class for the 3GPP auth phase request
 */
public class MultiResponseWith3GppAuth extends MultiResponse {
    public X3GppAuthenticationResponse authResponse;
    public MultiResponseWith3GppAuth() {}

    @Override
    public void setJsonItems(ArrayList<String> jsonItems) {
        this.jsonItems = jsonItems;
        // nextAs advances the shared iterator, so the next nextAs call returns the second item.
        // With an empty list, authResponse is null.
        this.authResponse = nextAs(X3GppAuthenticationResponse.class);
    }

    public MultiResponseWith3GppAuth(Parcel in) {
        super(in);
        // This runs after super(in) has filled jsonItems from the parcel. The iterator is still
        // null here, so nextAs starts from the first item.
        this.authResponse = nextAs(X3GppAuthenticationResponse.class);
    }

    public static final Creator<MultiResponseWith3GppAuth> CREATOR = new Creator<MultiResponseWith3GppAuth>() {
        @Override
        public MultiResponseWith3GppAuth createFromParcel(Parcel in) {
            return new MultiResponseWith3GppAuth(in);
        }

        @Override
        public MultiResponseWith3GppAuth[] newArray(int size) {
            return new MultiResponseWith3GppAuth[size];
        }
    };
}
