/*
 * Holds the tokens and user fields of an authentication result, filled by Gson through the
 * SerializedName keys and passed between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle all nineteen fields in exactly the same order and with the same
 * types, since a parcel stores no field names. CREATOR rebuilds instances from that stream.
 */
package com.valsaro.commonssdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import app.device.DeviceConstants;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class AccessToken implements Parcelable {
    static {
        // Forces DeviceConstants to be initialized before the creator is set up
        Object deviceConstants = DeviceConstants.Companion;
    }

    @SerializedName("id_tokens")
    public ArrayList<HashMap<String, String>> idTokens;
    @SerializedName("refresh_token")
    public String refreshToken;
    /**
     * Gson fills userId from either the "user_id" or the "uuid" key, and JSON written by Gson uses
     * "user_id".
     */
    @SerializedName(alternate = "uuid", value = "user_id")
    public String userId;
    @SerializedName("firstName")
    public String firstName;
    @SerializedName("tmobileid")
    public String tmobileId;
    @SerializedName("session_number")
    public String sessionNumber;
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("sso_session_id")
    public String ssoSessionId;
    @SerializedName("access_token_type")
    public String accessTokenType;
    /**
     * Held as a float, so a JSON number such as 3600 becomes 3600.0f, and a missing key leaves it
     * at 0.
     */
    @SerializedName("access_token_ttl")
    public float accessTokenTtl;
    @SerializedName("code")
    public String code;
    @SerializedName("sso_session_ttl")
    public String ssoSessionTtl;
    @SerializedName("scope")
    public String scope;
    /**
     * Takes the "refreshToken" key, while refreshToken takes "refresh_token"; each field is filled
     * only from its own key.
     */
    @SerializedName("refreshToken")
    public String refreshTokenAlt;
    @SerializedName("user_input")
    public String userInput;
    @SerializedName("redirect_uri")
    public String redirectUri;
    @SerializedName("statusCode")
    public String statusCode;
    /**
     * Holds the "userInput" object, kept apart from the "user_input" string stored in userInput.
     */
    @SerializedName("userInput")
    public UserInput userInputDetails;
    @SerializedName("userInfoDetails")
    public UserInfoDetails userInfoDetails;

    public AccessToken() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeString(accessTokenType);
        dest.writeFloat(accessTokenTtl);
        dest.writeString(code);
        dest.writeString(ssoSessionId);
        dest.writeString(ssoSessionTtl);
        dest.writeString(scope);
        dest.writeString(userId);
        dest.writeString(tmobileId);
        dest.writeString(sessionNumber);
        dest.writeString(userInput);
        // A null nested object is written as a null marker and comes back as null.
        dest.writeParcelable(userInputDetails, flags);
        dest.writeParcelable(userInfoDetails, flags);
        dest.writeString(statusCode);
        dest.writeString(redirectUri);
        dest.writeString(refreshToken);
        dest.writeString(firstName);
        dest.writeString(refreshTokenAlt);
        // Each map goes through Parcel's generic value writer, so its keys and values must be
        // types Parcel can encode, as strings are.
        dest.writeList(idTokens);
    }

    public AccessToken(Parcel parcel) {
        accessToken = parcel.readString();
        accessTokenType = parcel.readString();
        accessTokenTtl = parcel.readFloat();
        code = parcel.readString();
        ssoSessionId = parcel.readString();
        ssoSessionTtl = parcel.readString();
        scope = parcel.readString();
        userId = parcel.readString();
        tmobileId = parcel.readString();
        sessionNumber = parcel.readString();
        userInput = parcel.readString();
        userInputDetails = parcel.readParcelable(UserInput.class.getClassLoader());
        userInfoDetails = parcel.readParcelable(UserInfoDetails.class.getClassLoader());
        statusCode = parcel.readString();
        redirectUri = parcel.readString();
        refreshToken = parcel.readString();
        firstName = parcel.readString();
        refreshTokenAlt = parcel.readString();
        idTokens = parcel.readArrayList(HashMap.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AccessToken> CREATOR = new Creator<AccessToken>() {
        @Override
        public AccessToken createFromParcel(Parcel in) {
            return new AccessToken(in);
        }

        @Override
        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };

}
