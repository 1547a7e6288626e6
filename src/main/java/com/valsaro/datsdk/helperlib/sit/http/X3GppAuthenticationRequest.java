package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable.Creator;

import com.google.gson.annotations.SerializedName;

/**
 * Request class for the 3GPP authentication request message. The phase
 * must define the device id, the IMSI_EAP string and the timestamp.
 */
public class X3GppAuthenticationRequest extends Request {

    /**
     * JSON keys come from the annotations. device-type and os-type are always sent as 0 unless
     * changed after construction.
     */
    @SerializedName("device-type") public int deviceType = 0;@SerializedName("os-type") public int osType = 0;@SerializedName("imsi-eap") public String imsiEap;@SerializedName("aka-token") public String akaToken;@SerializedName("aka-challenge-rsp") public String akaChallengeRsp;

    /**
     * Constructs an instance of the X3GppAuthenticationRequest class.
     * @param deviceId The device ID
     * @param imsiEap The SDK generated IMSI, in EAP AKA format
     * @param akaToken Not used, the AKA token is always left empty
     * @param akaChallengeRsp The AKA challenge response
     */
    public X3GppAuthenticationRequest(String deviceId,
                                      String imsiEap,
                                      String akaToken,
                                      String akaChallengeRsp) {

        super("3gppAuthentication", deviceId);
        this.imsiEap = imsiEap;
        // The akaToken argument is ignored, so aka-token is always null for objects built by this
        // constructor.
        this.akaToken = null;
        this.akaChallengeRsp = akaChallengeRsp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first three writes must match what super(in) reads: timestamp, phase, deviceId. The
        // remaining order must match the reads in the Parcel constructor below.
        dest.writeInt(timestamp);
        dest.writeString(phase);
        dest.writeString(deviceId);
        dest.writeInt(deviceType);
        dest.writeInt(osType);
        dest.writeString(imsiEap);
        dest.writeString(akaToken);
        dest.writeString(akaChallengeRsp);
    }

    public X3GppAuthenticationRequest(Parcel in) {
        // Reads timestamp, phase and deviceId first, so the fields below must stay in the same
        // order as writeToParcel.
        super(in);
        deviceType = in.readInt();
        osType = in.readInt();
        imsiEap = in.readString();
        akaToken = in.readString();
        akaChallengeRsp = in.readString();
    }

    public static final Creator<X3GppAuthenticationRequest> CREATOR = new Creator<X3GppAuthenticationRequest>() {
        @Override
        public X3GppAuthenticationRequest createFromParcel(Parcel in) {
            return new X3GppAuthenticationRequest(in);
        }

        @Override
        public X3GppAuthenticationRequest[] newArray(int size) {
            return new X3GppAuthenticationRequest[size];
        }
    };
}
