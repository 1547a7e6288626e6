/*
 * Enumerates two biometry kinds, FaceId and FingerPrint.
 */
package com.valsaro.commonssdk.utils;

public enum BiometryType {
    FaceId,
    FingerPrint
}
