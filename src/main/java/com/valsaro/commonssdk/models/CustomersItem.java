/*
 * Describes one customer on a billing account, mapped from JSON by Gson and passed between
 * components as a Parcelable. In the Parcel, customerToBARoles comes fourth, after businessUnit
 * and before customerNumber, which differs from the field declaration order. The constructor and
 * writeToParcel must keep that order in step.
 */
package com.valsaro.commonssdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Child object of ExtendedLinesItem
 */
public class CustomersItem implements Parcelable {

    @SerializedName("statusDate")
    public String statusDate;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("businessUnit")
    public String businessUnit;
    @SerializedName("customerNumber")
    public String customerNumber;
    @SerializedName("userId")
    public String userId;
    @SerializedName("customerToBARoles")
    public List<String> customerToBARoles;
    @SerializedName("status")
    public String status;

    public CustomersItem(Parcel in) {
        statusDate = in.readString();
        firstName = in.readString();
        businessUnit = in.readString();
        // The list is read here, not after userId, to match where writeToParcel puts it. Moving it
        // on only one side would shift every later string by one slot.
        customerToBARoles = in.createStringArrayList();
        customerNumber = in.readString();
        userId = in.readString();
        status = in.readString();
    }

    public static final Creator<CustomersItem> CREATOR = new Creator<CustomersItem>() {
        @Override
        public CustomersItem createFromParcel(Parcel in) {
            return new CustomersItem(in);
        }

        @Override
        public CustomersItem[] newArray(int size) {
            return new CustomersItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(statusDate);
        dest.writeString(firstName);
        dest.writeString(businessUnit);
        dest.writeStringList(customerToBARoles);
        dest.writeString(customerNumber);
        dest.writeString(userId);
        dest.writeString(status);
    }
}
