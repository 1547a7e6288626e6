/*
 * Gives every response a Parcelable base with a zero contents mask and a Gson JSON form. HTML
 * escaping is off, and toString returns that same JSON.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcelable;

import com.google.gson.GsonBuilder;

public abstract class BaseResponse implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    public String toJson() {
        GsonBuilder builder = new GsonBuilder();
        // HTML escaping disabled
        builder.disableHtmlEscaping();
        return builder.create().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
