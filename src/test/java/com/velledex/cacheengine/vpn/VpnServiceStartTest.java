package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.melvinor.welviza.preload.PreloadVpnService;
import com.velledex.utilities.MelvinorPreference;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * J9: the VPN service, started enabled with command 111, starts its TCP server, establishes the
 * tunnel on the active network's address and stays in the foreground with its notification.
 * The tunnel is a file standing in for the device that Builder.establish() has no way to open here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnServiceStartTest.ShadowTunBuilder.class)
public class VpnServiceStartTest {

    /**
     * The framework's Builder parses addresses through Android's libcore, checks excluded apps and
     * opens the device through the system: here it takes them as they are and hands back a file.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        static File tun;
        @RealObject VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Test
    public void enabledServiceEstablishesTheTunnel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTunBuilder.tun = File.createTempFile("tun", null);
        // The tunnel is built only on a network with a routable address of this machine.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        ShadowConnectivityManager shadowCm = shadowOf(cm);
        shadowCm.setNetworkCapabilities(network, capabilities);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addLinkAddress(new LinkAddress(hostAddress(), 24));
        shadowCm.setLinkProperties(network, linkProperties);

        ServiceController<PreloadVpnService> controller = Robolectric.buildService(PreloadVpnService.class,
                new Intent().putExtra("command", 111));
        PreloadVpnService service = controller.create().get();
        service.moboSharedPrefs.putBoolean(MelvinorPreference.ENABLED, true);
        service.moboSharedPrefs.putBoolean(MelvinorPreference.HASVPN, true);
        controller.startCommand(0, 1);
        for (int i = 0; i < 100 && service.serviceManagerState.getStatus() < 4; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(service.scheduler);
        assertNotNull(service.mInterface);
        assertEquals(4, service.serviceManagerState.getStatus());
        assertTrue(service.moboSharedPrefs.getBoolean(MelvinorPreference.HASVPN));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        controller.destroy();
    }

    private static InetAddress hostAddress() throws Exception {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        throw new AssertionError("no network address on this machine");
    }
}
