/*
 * Carries an auth code together with session actions, the action name, callback data, a result
 * code, a status message and a session id through a Parcel. It has the same fields and parcel
 * order as AccessTokenResponse, minus the access token. The Parcel constructor reads the seven
 * fields in exactly the order writeToParcel writes them, and toString reports only the auth code
 * and the session actions.
 */
package com.valsaro.commonssdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.commonssdk.sessionaction.SessionAction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Encapsulates authcode, sessionActions and callback data in one model.
 */
public class AuthCodeResponse implements Parcelable {
    public AuthCode authCode;
    /**
     * The Parcel constructor replaces this with the list that was written, so it is null after
     * unparcelling if null was parcelled.
     */
    public List<SessionAction> sessionActions = new ArrayList<>();
    public String action;

    public SprintUserCallBackData sprintUserCallBackData;
    public int resultCode;
    public String statusMessage;
    public String sessionId;

    public AuthCodeResponse(Parcel in) {
        authCode = in.readParcelable(AuthCode.class.getClassLoader());
        sessionActions = in.createTypedArrayList(SessionAction.CREATOR);
        action = in.readString();
        sprintUserCallBackData = in.readParcelable(SprintUserCallBackData.class.getClassLoader());
        resultCode = in.readInt();
        statusMessage = in.readString();
        sessionId = in.readString();
    }

    public static final Creator<AuthCodeResponse> CREATOR = new Creator<AuthCodeResponse>() {
        @Override
        public AuthCodeResponse createFromParcel(Parcel in) {
            return new AuthCodeResponse(in);
        }

        @Override
        public AuthCodeResponse[] newArray(int size) {
            return new AuthCodeResponse[size];
        }
    };

    @Override
    public String toString() {
        return new StringBuilder("RasAuthcodeResponse{").append("authCode='").append(authCode)
                .append('\'')
                .append(", sessionActions=").append(((Supplier<String>) () -> {
                    StringBuilder sb = new StringBuilder();
                    if (sessionActions != null) {
                        for (SessionAction s : sessionActions)
                            sb.append(s.toPrettyJson() + "\n");
                    }
                    return sb.toString();

                }).get())
                .append('}').toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(authCode, flags);
        dest.writeTypedList(sessionActions);
        dest.writeString(action);
        dest.writeParcelable(sprintUserCallBackData, flags);
        dest.writeInt(resultCode);
        dest.writeString(statusMessage);
        dest.writeString(sessionId);
    }
}
