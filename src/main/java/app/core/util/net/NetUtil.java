package app.core.util.net;

import android.content.Context;

/**
 * Network settings of the SDKs.
 */
public final class NetUtil {

    private NetUtil() {
    }

    /**
     * Whether times come from the network time server (SNTP) rather than the device clock. On
     * unless the setting asdk.ntp.enabled says "false".
     */
    public static boolean isNetworkTimeEnabled(Context context) {
        return !"false".equals(System.getProperty("asdk.ntp.enabled"));
    }
}
