/*
 * Holds the msisdn and email a user entered, read by Gson from the "userInput" object. They are
 * parcelled as two strings, msisdn first, in the order the Parcel constructor reads them.
 */
package com.valsaro.commonssdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserInput implements Parcelable {
    @SerializedName("msisdn")
    public String msisdn;
    @SerializedName("email")
    public String email;

    @Override
    public int describeContents() {
        return 0;
    }

    public UserInput(Parcel in) {
        msisdn = in.readString();
        email = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msisdn);
        dest.writeString(email);
    }

    public static final Creator<UserInput> CREATOR = new Creator<UserInput>() {
        @Override
        public UserInput createFromParcel(Parcel in) {
            return new UserInput(in);
        }

        @Override
        public UserInput[] newArray(int size) {
            return new UserInput[size];
        }
    };

    /**
     * Both fields start null when built this way, until Gson or a caller fills them.
     */
    public UserInput() {
    }
}
