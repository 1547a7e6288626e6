/*
 * Wraps a single int callback code so it can travel inside AccessTokenResponse and
 * AuthCodeResponse as a Parcelable, written and read as one int.
 */
package com.valsaro.commonssdk.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SprintUserCallBackData implements Parcelable {
    public int callBackCode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.callBackCode);
    }

    /**
     * Leaves callBackCode at 0 until a caller sets it.
     */
    public SprintUserCallBackData() {
    }

    public SprintUserCallBackData(Parcel in) {
        this.callBackCode = in.readInt();
    }

    public static final Creator<SprintUserCallBackData> CREATOR = new Creator<SprintUserCallBackData>() {
        @Override
        public SprintUserCallBackData createFromParcel(Parcel source) {
            return new SprintUserCallBackData(source);
        }

        @Override
        public SprintUserCallBackData[] newArray(int size) {
            return new SprintUserCallBackData[size];
        }
    };
}
