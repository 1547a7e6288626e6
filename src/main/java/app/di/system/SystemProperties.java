package app.di.system;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * The telephony service's per-slot device ID lookup, reached by reflection; the constructor throws
 * when the platform has no such method.
 */
public class SystemProperties {
    public final Object target;
    public final Method method;

    public SystemProperties(Context context) throws Exception {
        this.target = context.getSystemService(Context.TELEPHONY_SERVICE);
        this.method = TelephonyManager.class.getMethod("getDeviceId", int.class);
    }
}
