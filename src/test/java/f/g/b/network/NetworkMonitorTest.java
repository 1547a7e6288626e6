package f.g.b.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.telephony.TelephonyManager;

import dat.session.DeviceIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without carrier privileges the DAT SDK reads the IMEI in a debuggable build, not in a release system app. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    @Test
    public void imeiIsReadInADebuggableBuildOnly() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        assertEquals("", DeviceIdentity.getImei(app));
        info.flags = info.flags & ~ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("356938035643809", DeviceIdentity.getImei(app));
    }
}
