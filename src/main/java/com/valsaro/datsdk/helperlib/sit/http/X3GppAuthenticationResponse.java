/*
 * Holds the challenge, AKA token and app token of a 3GPP authentication reply. Gson fills these
 * fields by their SerializedName keys through MultiResponse.nextAs, and they are also carried
 * through a parcel.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Response class for the 3GPPAuthentication phase request
 */
public class X3GppAuthenticationResponse extends Response {
    @SerializedName("aka-challenge")
    public String akaChallenge;
    @SerializedName("aka-token")
    public String akaToken;
    @SerializedName("app-token")
    public String appToken;

    /**
     * Reads the three strings after the fields consumed by the parent constructor, in the same
     * order that writeToParcel writes them.
     */
    public X3GppAuthenticationResponse(Parcel in) {
        super(in);
        akaChallenge = in.readString();
        akaToken = in.readString();
        appToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both codes are written before the strings so that the parcel layout matches the read
        // order in the constructor above. Changing one order without the other shifts every value.
        dest.writeInt(responseCode);
        dest.writeInt(errorCode);
        dest.writeString(akaChallenge);
        dest.writeString(akaToken);
        dest.writeString(appToken);
    }

    public static final Parcelable.Creator<X3GppAuthenticationResponse> CREATOR = new Parcelable.Creator<X3GppAuthenticationResponse>() {
        public X3GppAuthenticationResponse createFromParcel(Parcel in) {
            return new X3GppAuthenticationResponse(in);
        }

        public X3GppAuthenticationResponse[] newArray(int size) {
            return new X3GppAuthenticationResponse[size];
        }
    };
}
