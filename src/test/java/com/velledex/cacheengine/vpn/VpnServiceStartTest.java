package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.melvinor.welviza.preload.PreloadVpnService;
import com.velledex.utilities.MelvinorPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * J9 up to the licence: the VPN service, started enabled with command 111 before its licence status
 * is known, goes to the foreground with its notification and starts the engine (state 3); it builds
 * no tunnel, and once the console agent is registered it stops, to be restarted with the licence
 * status known (only a licensed service type runs the engine's start and the tunnel; the licence
 * server here always refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceStartTest {

    @Test
    public void serviceWithUnknownLicenceWaitsInTheForegroundForRegistration() throws Exception {
        ServiceController<PreloadVpnService> controller = Robolectric.buildService(PreloadVpnService.class,
                new Intent().putExtra("command", 111));
        PreloadVpnService service = controller.create().get();
        service.moboSharedPrefs.putBoolean(MelvinorPreference.ENABLED, true);
        service.moboSharedPrefs.putBoolean(MelvinorPreference.HASVPN, true);
        controller.startCommand(0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification.icon != 0);
        for (int i = 0; i < 100 && service.serviceManagerState.getStatus() < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.serviceManagerState.getStatus() >= 3);

        service.moboSharedPrefs.putString(MelvinorPreference.MMC_AGENT_GUID, "1234");
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.scheduler);
        assertNull(service.mInterface);
        controller.destroy();
    }
}
