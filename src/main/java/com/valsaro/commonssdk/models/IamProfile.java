/*
 * Holds the profile inside user info: a user id, email, first and last name, and the values under
 * the "impu1", "impu2" and "impi1" keys. writeToParcel and the Parcel constructor handle the seven
 * strings in the same order. toString prints a short multi-line summary.
 */
package com.valsaro.commonssdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Child object of UserInfoDetails
 */
public class IamProfile implements Parcelable {
    @SerializedName("userId")
    public String userId;
    @SerializedName("impu1")
    public String imsPublicIdentity1;
    @SerializedName("impu2")
    public String imsPublicIdentity2;
    @SerializedName("email")
    public String email;
    @SerializedName("impi1")
    public String imsPrivateIdentity;
    @SerializedName("lastname")
    public String lastName;
    @SerializedName("firstname")
    public String firstName;

    public IamProfile() {
    }

    @Override
    public String toString() {
        // Only user id, email, first name and last name appear, each on its own line, and the impu
        // and impi values are left out. A null field prints as "null".
        return new StringBuilder(" userId: ").append(userId).append("\n emailId: ")
                .append(email)
                .append("\n firstName: ")
                .append(firstName)
                .append("\n lastName: ")
                .append(lastName).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The parcel order starts with both impu values and puts first name before last name,
        // unlike the declaration order; the Parcel constructor reads in this same order.
        dest.writeString(imsPublicIdentity1);
        dest.writeString(imsPublicIdentity2);
        dest.writeString(userId);
        dest.writeString(email);
        dest.writeString(imsPrivateIdentity);
        dest.writeString(firstName);
        dest.writeString(lastName);
    }

    public IamProfile(Parcel in) {
        imsPublicIdentity1 = in.readString();
        imsPublicIdentity2 = in.readString();
        userId = in.readString();
        email = in.readString();
        imsPrivateIdentity = in.readString();
        firstName = in.readString();
        lastName = in.readString();
    }

    public static final Creator<IamProfile> CREATOR = new Creator<IamProfile>() {
        @Override
        public IamProfile createFromParcel(Parcel in) {
            return new IamProfile(in);
        }

        @Override
        public IamProfile[] newArray(int size) {
            return new IamProfile[size];
        }
    };
}
