/*
 * Bundles the access token, auth code, session actions and result fields of one authentication
 * step into a Parcelable. The Parcel constructor reads the eight fields in exactly the order
 * writeToParcel writes them. A nested AccessToken, AuthCode or SprintUserCallBackData is stored
 * through its own parcelable methods. toString is for logging and covers only part of the state.
 */
package com.valsaro.commonssdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.commonssdk.sessionaction.SessionAction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Encapsulates authcode, accessToken, sessionActions and callback data in one model.
 */
public class AccessTokenResponse implements Parcelable {

    public AccessToken accessToken;
    public AuthCode authCode;

    /**
     * Starts as an empty list, but the Parcel constructor replaces it with whatever was written,
     * which is null when a null list was parcelled.
     */
    public List<SessionAction> sessionActions = new ArrayList<>();
    public String action;
    public SprintUserCallBackData sprintUserCallBackData;
    public int resultCode;
    public String statusMessage;
    public String sessionId;

    public AccessTokenResponse(Parcel in) {
        accessToken = in.readParcelable(AccessToken.class.getClassLoader());
        authCode = in.readParcelable(AuthCode.class.getClassLoader());
        // SessionAction.CREATOR rebuilds each element of the list that writeTypedList wrote.
        sessionActions = in.createTypedArrayList(SessionAction.CREATOR);
        action = in.readString();
        sprintUserCallBackData = in.readParcelable(SprintUserCallBackData.class.getClassLoader());
        resultCode = in.readInt();
        statusMessage = in.readString();
        sessionId = in.readString();
    }

    public static final Creator<AccessTokenResponse> CREATOR = new Creator<AccessTokenResponse>() {
        @Override
        public AccessTokenResponse createFromParcel(Parcel in) {
            return new AccessTokenResponse(in);
        }

        @Override
        public AccessTokenResponse[] newArray(int size) {
            return new AccessTokenResponse[size];
        }
    };

    @Override
    public String toString() {
        return new StringBuilder("AccessTokenResponse{")
                .append("accessToken='")
                .append(accessToken)
                .append('\'')
                .append(", authCode=")
                .append(authCode)
                .append(", sessionActions=").append(((Supplier<String>) () -> {
                    StringBuilder sb = new StringBuilder();
                    if (sessionActions != null) {
                        for (SessionAction s : sessionActions)
                            sb.append(s.toPrettyJson() + "\n");
                    }
                    return sb.toString();

                }).get())
                .append(", action='")
                .append(action).append('\'').append('}').toString();
    }


    @Override
    public int describeContents() {
        return 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(accessToken, flags);
        dest.writeParcelable(authCode, flags);
        dest.writeTypedList(sessionActions);
        dest.writeString(action);
        dest.writeParcelable(sprintUserCallBackData, flags);
        dest.writeInt(resultCode);
        dest.writeString(statusMessage);
        dest.writeString(sessionId);

    }
}
