/*
 * Holds one time sample: time in milliseconds, timeReference as the elapsedRealtime value when
 * time was taken (getCachedTime adds the elapsed time since then), and roundTripTime. An optional
 * error is also held. Only the three longs are written to a Parcel or used in equals, hashCode and
 * toString.
 */
package com.valsaro.commonssdk.ntp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Container for NTP time and associated meta data.
 */

public class TimeInfo implements Parcelable {
    public long time;
    public long timeReference;
    public long roundTripTime;
    /**
     * Set only in memory, so it is lost through a Parcel and two samples that differ only in error
     * are equal.
     */
    public Exception error;

    public TimeInfo(long time, long timeReference, long roundTripTime) {
        this.time = time;
        this.timeReference = timeReference;
        this.roundTripTime = roundTripTime;
    }

    /**
     * The reads must stay in the same order as the writes in writeToParcel: time, timeReference,
     * roundTripTime.
     */
    public TimeInfo(Parcel in) {
        this.time = in.readLong();
        this.timeReference =  in.readLong();
        this.roundTripTime = in.readLong();
    }

    public static final Parcelable.Creator<TimeInfo> CREATOR = new Parcelable.Creator<TimeInfo>() {
        @Override
        public TimeInfo createFromParcel(Parcel source) {
            return new TimeInfo(source);
        }

        @Override
        public TimeInfo[] newArray(int size) {
            return new TimeInfo[size];
        }
    };

    /**
     * Compares only the three longs, matching hashCode, so equal objects always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeInfo timeInfo = (TimeInfo) o;
        return time == timeInfo.time &&
                timeReference == timeInfo.timeReference &&
                roundTripTime == timeInfo.roundTripTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, timeReference, roundTripTime);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TimeInfo{");
        sb.append("time=").append(time);
        sb.append(", timeReference=").append(timeReference);
        sb.append(", roundTripTime=").append(roundTripTime);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        // The Parcel holds only longs and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.time);
        dest.writeLong(this.timeReference);
        dest.writeLong(this.roundTripTime);
    }
}
