/*
 * Reads the device IMEI and IMSI through TelephonyManager, but only when the app has carrier
 * privileges or is debuggable, and builds an NAI identity string from an IMSI.
 */
package dat.session;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.device.DeviceInfoUtils;
import f.g.b.network.NetworkMonitor;
import app.util.ChartRenderer;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import java.util.concurrent.atomic.AtomicInteger;

public class DeviceIdentity {

    public static AtomicInteger counter = new AtomicInteger();

    public static String getImei(Context context) {
        String imei = "";
        if (DeviceInfoUtils.hasCarrierPrivileges(context) || NetworkMonitor.isDebuggable(context)) {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // API 26 and later use getImei; older releases fall back to the deprecated
            // getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei();
            } else {
                //noinspection deprecation
                imei = telephonyManager.getDeviceId();
            }
        }

        // An unavailable IMEI becomes the empty string, so callers get a non-null result.
        if (imei == null) {
            imei = "";
        }

        return imei;
    }

    public static String getImsi(Context context) {

        String imsi = "";


        if (DeviceInfoUtils.hasCarrierPrivileges(context) || NetworkMonitor.isDebuggable(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Unlike getImei, a null subscriber id is returned as null, so callers must check for
            // both null and empty.
            imsi = telephonyManager.getSubscriberId();

            AsdkLog.d("IMSI: " + (imsi != null ? "available" : "unavailable"));
        }

        return imsi;
    }

    @TargetApi(22)
    public static String buildNaiIdentity(String imsi) {
        String realm = null;
        // The realm takes the first three IMSI digits as MCC and the next three as MNC; e.g.
        // 123456789012345 gives nai.epc.mnc456.mcc123.3gppnetwork.org.
        if (imsi != null && imsi.length() >= 6) {
            realm = String.format("nai.epc.mnc%s.mcc%s.3gppnetwork.org", imsi.substring(3, 6), imsi.substring(0, 3));
        }

        // With a null or shorter IMSI the realm stays null, and string concatenation yields text
        // such as 0null@null.
        String identity = "0" + imsi + "@" + realm;
        AsdkLog.d(ChartRenderer.concat("imsiEap realm: ", realm));
        return identity;
    }
}
