package app.telephony;

import android.telephony.TelephonyManager;

/** Names of the radio's phone types, as the device ids are prefixed with them. */
public final class PhoneTypes {

    private PhoneTypes() {
    }

    public static String toName(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM: return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA: return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP: return "SIP";
            default: return "NONE";
        }
    }
}
