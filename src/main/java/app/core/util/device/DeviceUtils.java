package app.core.util.device;

import android.os.Build;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** True from Android 4.1 (API 16) on. */
    public static boolean isApiLevel16() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** True when the VM may use at most 128 MB, as on low-RAM devices. */
    public static boolean isLowMemoryDevice() {
        return Runtime.getRuntime().maxMemory() <= 128L * 1024 * 1024;
    }
}
