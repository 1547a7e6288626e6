package app.network.captiveprobe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

import app.channelserver.ServerHolder;
import app.di.CaptivePortalTester;
import app.network.LoopbackSetup;
import app.wifisecurity.ui.CaptivePortalCheckTask;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The captive-portal check, run over Wi-Fi against a loopback probe server, tells a portal (302) from an open network (204). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptivePortalDetectorTest.ResolvingNetwork.class)
public class CaptivePortalDetectorTest {
    /** Robolectric's Network has no per-network resolver; this one resolves as the JVM does. */
    @Implements(Network.class)
    public static class ResolvingNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer probe;
    private volatile int status;

    @Before
    public void setUp() throws Exception {
        LoopbackSetup.loadBaseConfig(tmp);

        probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        probe.createContext("/", exchange -> {
            byte[] body = status == 204 ? new byte[0] : "<html>Sign in to the hotspot</html>".getBytes();
            if (status == 302) {
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1/login");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        probe.start();
        GlobalConfig.CaptivePortalCheckConfig check = new GlobalConfig.CaptivePortalCheckConfig();
        check.setUrl("http://127.0.0.1:" + probe.getAddress().getPort() + "/generate_204");
        MoboConfigInstance.get().getGlobal().setCaptivePortalChecks(new GlobalConfig.CaptivePortalCheckConfig[] {check});

        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        connectivity.clearAllNetworks();
        Network wifi = ShadowNetwork.newInstance(1);
        connectivity.addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
        connectivity.setNetworkCapabilities(wifi, caps);
    }

    @After
    public void tearDown() {
        probe.stop(0);
        CaptivePortalDetector.captivePortalTester = null;
    }

    @Test
    public void redirectIsAPortalAndNoContentIsOpen() {
        // The tester the graph installs with its proxy platform, here on a proxy context with nothing set.
        ProxyContext proxyContext = (ProxyContext) Proxy.newProxyInstance(ProxyContext.class.getClassLoader(),
                new Class<?>[] {ProxyContext.class}, (p, m, a) -> m.getReturnType().isPrimitive()
                        && m.getReturnType() != void.class ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null);
        CaptivePortalDetector.captivePortalTester = new CaptivePortalTester(proxyContext, new ServerHolder(), RuntimeEnvironment.getApplication());
        status = 204;
        assertFalse(CaptivePortalDetector.isCaptive());
        status = 302;
        assertTrue(CaptivePortalDetector.isCaptive());
    }

    @Test
    public void secureWifiScreenAsksToSignInBehindAPortalOnly() throws Exception {
        status = 204;
        ValroVoSettings settings = Robolectric.buildActivity(ValroVoSettings.class).create().get();
        while (settings.captivePortalCheckRunning.get()) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settings.captivePortalDialog);
        status = 302;
        new CaptivePortalCheckTask(settings).run();
        assertNotNull(settings.captivePortalDialog);
    }
}
