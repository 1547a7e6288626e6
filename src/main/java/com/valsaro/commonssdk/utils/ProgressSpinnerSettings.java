package com.valsaro.commonssdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Display settings of the progress spinner, kept in the app's preferences.
 */
public class ProgressSpinnerSettings {

    private static final String FILE_NAME = "com.valsaro.commonssdk_PROGRESS_SPINNER";
    private static final String CLEAR_BACKGROUND = "clear_background";

    private final SharedPreferences prefs;

    public ProgressSpinnerSettings(Context context) {
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** Whether the screen behind the spinner stays undimmed; off unless set. */
    public boolean isClearBackgroundEnabled() {
        return prefs.getBoolean(CLEAR_BACKGROUND, false);
    }
}
