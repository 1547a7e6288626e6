package com.evdaro.psdg.apis.model.device;

/**
 * Radio type of a device, as TelephonyManager reports it.
 */
public enum PhoneType {
    UNKNOWN, GSM, CDMA
}
