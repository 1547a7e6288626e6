package com.melvinor.welviza.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.client.util.ClientUtils;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * J18: the proxy-mode service, started, runs the app's proxy on loopback; the proxy test that
 * ProxyManager's heartbeat makes (the validate header) is answered by the proxy itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyModeTest {

    @Test
    public void startedServiceAnswersTheProxyTest() throws Exception {
        ServiceController<PreloadCacheService> controller = Robolectric.buildService(PreloadCacheService.class, new Intent());
        PreloadCacheService service = controller.create().get();
        service.preferenceStore.putBoolean(MelvinorPreference.ENABLED, true);
        controller.startCommand(0, 1);
        for (int i = 0; i < 100 && service.startState != 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(4, service.startState);

        int port = MoboConfigInstance.get().getGlobal().getProxyPort();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://example.invalid/generate_204")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        conn.setRequestProperty("X-Mobo-Proxy-Validate", "MARCO");
        assertEquals(200, conn.getResponseCode());
        assertTrue(ClientUtils.isResponseOk(conn));
        controller.destroy();
    }
}
