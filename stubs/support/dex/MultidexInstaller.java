package support.dex;

import android.content.Context;

/**
 * Stand-in for the multidex support library (androidx.multidex, not served here), which
 * WelviZaApplication installs first thing. From API 21 the runtime loads every dex file of the
 * APK itself, so there is nothing to install.
 */
public final class MultidexInstaller {

    private MultidexInstaller() {
    }

    public static void install(Context context) {
    }
}
