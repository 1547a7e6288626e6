package com.valsaro.commonssdk.utils;

public class BasUtils {

    /**
     * Kinds of biometric sensor as named in the values below.
     */
    public enum BiometryType {
        FaceId,
        FingerPrint
    }
}
