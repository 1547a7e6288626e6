package app.cache.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvinor.welviza.preload.PreloadApplication;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.cache.di.InjectorComponent;
import app.network.LoopbackSetup;
import app.preferences.PreferenceService;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ManagementConsoleStandIn;

/** The disabled-client report to the console carries the device's phone number header only where the config posts it. */
@RunWith(RobolectricTestRunner.class)
public class ClientEnabledCheckerTest {
    ManagementConsoleStandIn console;

    @After
    public void tearDown() throws Exception {
        console.close();
        MoboConfigInstance.config = null;
    }

    @Test
    public void phoneNumberIsPostedOnlyWhereTheConfigSaysSo() throws Exception {
        console = new ManagementConsoleStandIn(0, "agent-17");
        GlobalConfig global = LoopbackSetup.consoleConfig(console.getPort());
        InjectorComponent graph = (InjectorComponent) ((PreloadApplication) RuntimeEnvironment.getApplication()).component;
        PreferenceService preferences = graph.provideMoboSharedPrefsProvider.get();
        preferences.putString(MelvinorPreference.MMC_ADDRESS, InetAddress.getLoopbackAddress().getHostAddress());
        ClientEnabledChecker checker = new ClientEnabledChecker(null, null, preferences, graph.provideTelephonyManagerProvider.get());
        boolean[] sent = {false, false};

        checker.reportDisabledClient(result -> sent[0] = result);
        global.setPostPhoneNumberToMmc(true);
        global.setPostPhoneNumberToMmcWhenDisabled(true);
        checker.reportDisabledClient(result -> sent[1] = result);

        assertTrue(sent[0] && sent[1]);
        assertEquals("", console.received("userDisabledWelviZa").get(0).headers.get("phoneNumber"));
        assertEquals(preferences.getString(MelvinorPreference.DEVICE_GUID), console.received("userDisabledWelviZa").get(1).headers.get("phoneNumber"));
    }
}
