/*
 * Groups the user info returned with an access token: an IamProfile, associated and extended line
 * lists, and a free-form map of extra values. The Parcel form writes the profile, then the two
 * typed lists, then the map through Java serialization. The Parcel constructor reads them back in
 * that order.
 */
package com.valsaro.commonssdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.List;

import org.immutables.value.internal.$processor$.meta.$GsonMirrors;

/**
 * Child object of AccessToken, this object also contains other JSON objects
 */

@$GsonMirrors.SerializedName("userInfo")
public class UserInfoDetails implements Parcelable {
    @SerializedName("associatedLines")
    public List<AssociatedLinesItem> associatedLines;
    @SerializedName("extendedLines")
    public List<ExtendedLinesItem> extendedLines;
    @SerializedName("iamProfile")
    public IamProfile iamProfile;
    // Values in this map are parcelled through writeSerializable, so each must be serializable for
    // writeToParcel to succeed.
    @SerializedName("userInfoMap")
    public LinkedHashMap<String, Object> userInfoMap = null;

    public UserInfoDetails(Parcel in) {
        iamProfile = in.readParcelable(IamProfile.class.getClassLoader());
        associatedLines = in.createTypedArrayList(AssociatedLinesItem.CREATOR);
        extendedLines = in.createTypedArrayList(ExtendedLinesItem.CREATOR);
        // The cast restores a LinkedHashMap, so the insertion order of its keys survives the round
        // trip.
        userInfoMap = (LinkedHashMap<String, Object>) in.readSerializable();
    }

    public static final Creator<UserInfoDetails> CREATOR = new Creator<UserInfoDetails>() {
        @Override
        public UserInfoDetails createFromParcel(Parcel in) {
            return new UserInfoDetails(in);
        }

        @Override
        public UserInfoDetails[] newArray(int size) {
            return new UserInfoDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(iamProfile, flags);
        dest.writeTypedList(associatedLines);
        dest.writeTypedList(extendedLines);
        dest.writeSerializable(userInfoMap);
    }

    public UserInfoDetails() {

    }
}
