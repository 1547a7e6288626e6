/*
 * Holds one associated line's link types and bill cycle period from the user info JSON. It passes
 * them through a Parcel with the period first and the string list second, and the Parcel
 * constructor must match that order.
 */
package com.valsaro.commonssdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Child object of UserInfoDetails
 */
public class AssociatedLinesItem implements Parcelable {
    @SerializedName("linkTypes")
    public List<String> linkTypes;
    @SerializedName("billCyclePeriod")
    public String billCyclePeriod;

    public AssociatedLinesItem(Parcel in) {
        billCyclePeriod = in.readString();
        // A list written as null comes back as null, and an empty list comes back as an empty
        // ArrayList.
        linkTypes = in.createStringArrayList();
    }

    public static final Creator<AssociatedLinesItem> CREATOR = new Creator<AssociatedLinesItem>() {
        @Override
        public AssociatedLinesItem createFromParcel(Parcel in) {
            return new AssociatedLinesItem(in);
        }

        @Override
        public AssociatedLinesItem[] newArray(int size) {
            return new AssociatedLinesItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(billCyclePeriod);
        dest.writeStringList(linkTypes);
    }
}
