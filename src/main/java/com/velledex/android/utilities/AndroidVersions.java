package com.velledex.android.utilities;

import android.os.Build;

/**
 * Names Android releases by API level, for messages that tell the user which version a feature
 * needs and which one the device runs.
 */
public final class AndroidVersions {
    private static final String[] RELEASES = {"5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1", "9",
            "10", "11", "12", "12L", "13", "14", "15", "16"};

    private AndroidVersions() {
    }

    /** The release name of an API level, e.g. 22 gives "Android 5.1"; unknown levels give "API level n". */
    public static String releaseName(int apiLevel) {
        int index = apiLevel - Build.VERSION_CODES.LOLLIPOP;
        return index >= 0 && index < RELEASES.length ? "Android " + RELEASES[index] : "API level " + apiLevel;
    }
}
