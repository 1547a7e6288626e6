package f.g.b.device;

import android.os.Build;

/**
 * Device details read from {@link Build}
 */
public class BuildInfo {

    /**
     * Read once when the class loads.
     */
    public static final String osVersion = Build.VERSION.RELEASE;
    public static final String deviceModel = Build.MODEL;
}
