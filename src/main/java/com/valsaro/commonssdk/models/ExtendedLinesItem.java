/*
 * Models one billing account entry of the extended lines in user info, with paging counters,
 * status and a list of CustomersItem. Gson maps the JSON keys. The Parcel form interleaves
 * strings, ints and the customer list in a fixed order that both the Parcel constructor and
 * writeToParcel follow.
 */
package com.valsaro.commonssdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Child object of UserInfoDetails
 */
public class ExtendedLinesItem implements Parcelable {
    @SerializedName("billingAccountCode")
    public String billingAccountCode;
    @SerializedName("statusDate")
    public String statusDate;
    @SerializedName("billingAccountType")
    public String billingAccountType;
    /**
     * These int counters stay 0 when their keys are absent from the JSON.
     */
    @SerializedName("contractsPagingFromIndex")
    public int contractsPagingFromIndex;
    @SerializedName("contractsPagingToIndex")
    public int contractsPagingToIndex;
    @SerializedName("billCyclePeriod")
    public int billCyclePeriod;
    @SerializedName("totalContractsPerQuery")
    public int totalContractsPerQuery;
    @SerializedName("businessLine")
    public String businessLine;
    @SerializedName("paymentOption")
    public String paymentOption;
    @SerializedName("customers")
    public List<CustomersItem> customers;
    @SerializedName("numberOfContractsOnBA")
    public int numberOfContractsOnBA;
    @SerializedName("status")
    public String status;

    public ExtendedLinesItem(Parcel in) {
        billingAccountCode = in.readString();
        statusDate = in.readString();
        billingAccountType = in.readString();
        // The four ints are read as from-index, to-index, bill cycle period, then total per query,
        // matching writeToParcel. Swapping two of them would silently exchange their values, since
        // all are plain ints.
        contractsPagingFromIndex = in.readInt();
        contractsPagingToIndex = in.readInt();
        billCyclePeriod = in.readInt();
        totalContractsPerQuery = in.readInt();
        businessLine = in.readString();
        paymentOption = in.readString();
        // The customer list is rebuilt with CustomersItem.CREATOR, and a null list written by
        // writeTypedList comes back as null.
        customers = in.createTypedArrayList(CustomersItem.CREATOR);
        numberOfContractsOnBA = in.readInt();
        status = in.readString();
    }

    public static final Creator<ExtendedLinesItem> CREATOR = new Creator<ExtendedLinesItem>() {
        @Override
        public ExtendedLinesItem createFromParcel(Parcel in) {
            return new ExtendedLinesItem(in);
        }

        @Override
        public ExtendedLinesItem[] newArray(int size) {
            return new ExtendedLinesItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(billingAccountCode);
        dest.writeString(statusDate);
        dest.writeString(billingAccountType);
        dest.writeInt(contractsPagingFromIndex);
        dest.writeInt(contractsPagingToIndex);
        dest.writeInt(billCyclePeriod);
        dest.writeInt(totalContractsPerQuery);
        dest.writeString(businessLine);
        dest.writeString(paymentOption);
        dest.writeTypedList(customers);
        dest.writeInt(numberOfContractsOnBA);
        dest.writeString(status);
    }
}
