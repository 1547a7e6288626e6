package com.valsaro.pr.analyticssdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

/**
 * First and last launch times of the app, kept for the software-information event.
 */
public class AnalyticsPrefs {

    private static final String FILE_NAME = "com.valsaro.pr.analyticssdk_PREFS";
    private static final String FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String LAST_LAUNCH_TIME = "last_launch_time";

    private static SharedPreferences prefs() {
        return AsdkContextProvider.Companion.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static long getFirstLaunchTime() {
        return prefs().getLong(FIRST_LAUNCH_TIME, 0L);
    }

    public static void saveFirstLaunchTime() {
        prefs().edit().putLong(FIRST_LAUNCH_TIME, System.currentTimeMillis()).apply();
    }

    public static long getLastLaunchTime() {
        return prefs().getLong(LAST_LAUNCH_TIME, 0L);
    }

    public static void saveLastLaunchTime() {
        prefs().edit().putLong(LAST_LAUNCH_TIME, System.currentTimeMillis()).apply();
    }
}
