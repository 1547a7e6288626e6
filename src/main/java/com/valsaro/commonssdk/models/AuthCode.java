package com.valsaro.commonssdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * An authorization code and how long it lasts, as the auth server issues it.
 */
public class AuthCode implements Parcelable {

    @SerializedName("code")
    public String code;
    @SerializedName("expiresIn")
    public long expiresIn;

    public AuthCode(Parcel in) {
        code = in.readString();
        expiresIn = in.readLong();
    }

    public static final Creator<AuthCode> CREATOR = new Creator<AuthCode>() {
        @Override
        public AuthCode createFromParcel(Parcel in) {
            return new AuthCode(in);
        }

        @Override
        public AuthCode[] newArray(int size) {
            return new AuthCode[size];
        }
    };

    @Override
    public String toString() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeLong(expiresIn);
    }
}
