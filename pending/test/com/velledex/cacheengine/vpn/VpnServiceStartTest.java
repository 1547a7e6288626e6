package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melvinor.welviza.preload.PreloadVpnService;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * J9 as far as Robolectric goes: the VPN service, started enabled, reports itself starting to the
 * manager state and goes to the foreground. VpnService.Builder.establish() has no device here, so
 * the tunnel is not prepared: the service then records that it has no VPN (HASVPN false).
 * Waits for BaseVpnCacheService and its collaborators.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceStartTest {

    @Test
    public void enabledServiceStartsAndTriesToEstablishTheTunnel() throws Exception {
        ServiceController<PreloadVpnService> controller = Robolectric.buildService(PreloadVpnService.class,
                new Intent().putExtra("command", 111));
        PreloadVpnService service = controller.create().get();
        service.moboSharedPrefs.putBoolean(MelvinorPreference.ENABLED, true);
        service.moboSharedPrefs.putBoolean(MelvinorPreference.HASVPN, true);
        controller.startCommand(0, 1);
        for (int i = 0; i < 100 && service.serviceManagerState.getStatus() < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.serviceManagerState.getStatus() >= 3);
        service.establish();
        assertEquals(false, service.moboSharedPrefs.getBoolean(MelvinorPreference.HASVPN));
        assertEquals(NetworkTrafficRedirectingState.STOPPED, service.serviceManagerState.getRedirectState());
    }
}
