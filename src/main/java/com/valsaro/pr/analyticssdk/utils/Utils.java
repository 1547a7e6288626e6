package com.valsaro.pr.analyticssdk.utils;

import com.valsaro.pr.eventcollector.utils.CsdkLog;

/**
 * Helpers of the analytics SDK.
 */
public class Utils {

    /**
     * Logs that a value could not be given by the named class and gives null in its place.
     */
    public static String throwErrorForToString(String className, String message) {
        CsdkLog.e(className + ": " + message);
        return null;
    }
}
