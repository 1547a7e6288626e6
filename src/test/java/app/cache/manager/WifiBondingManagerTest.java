package app.cache.manager;

import app.network.LoopbackSetup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import app.account.ServiceDescriptor;
import app.agent.PreferenceStore;
import app.cache.di.InjectorComponent;
import app.cache.config.ConnectionStateManager;
import app.di.SubscriptionBus;
import app.network.captiveprobe.ConnectionObserver;
import app.network.captiveprobe.ProxyNotificationState;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

/**
 * The path manager (Wi-Fi bonding) holds Wi-Fi and cellular through the system's network requests
 * and picks the primary network as their callbacks come and go.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiBondingManagerTest {

    @Test
    public void primaryFollowsNetworkCallbacks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceService preferences = LoopbackSetup.preferences();
        preferences.putBoolean(MelvinorPreference.ENABLED, true);
        preferences.putBoolean(MelvinorPreference.WIFI_LOADBAL_ENABLED, true);
        preferences.putBoolean(MelvinorPreference.DOUBLE_TAP, true);
        preferences.putString(MelvinorPreference.DOUBLE_TAP_MINRSSI, "-80");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowCm = shadowOf(cm);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo cellInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowCm.setActiveNetworkInfo(wifiInfo);
        Network wifi = ShadowNetwork.newInstance(101);
        Network cell = ShadowNetwork.newInstance(102);
        shadowCm.addNetwork(wifi, wifiInfo);
        shadowCm.addNetwork(cell, cellInfo);
        shadowCm.setLinkProperties(wifi, new LinkProperties());

        // The graph hands these in; the manager only reports through them.
        VpnServiceCallbacks ui = quiet(VpnServiceCallbacks.class);
        SubscriptionBus bus = new SubscriptionBus();
        ConnectionStateManager connectionState = new ConnectionStateManager(null);
        WifiBondingManager manager = new WifiBondingManager(context, preferences, ui, bus,
                null, connectionState, quiet(NetworkPolicy.class),
                quiet(ServiceDescriptor.class), quiet(PreferenceStore.class), quiet(PrivacyToggle.class),
                quiet(DormancyController.class));
        final List<String> events = new ArrayList<>();
        manager.registerListener(new ConnectionObserver() {
            @Override public void onDisconnected(ConnectionType type) { events.add("lost " + type); }
            @Override public void onClosed(ConnectionType type) { }
            @Override public void onAddresses(ConnectionType type, List<InetAddress> dns) { events.add(type + " dns " + dns); }
        });

        // START_PATHMANAGER on the command broadcast, then the VPN reports it redirects traffic.
        context.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 517));
        shadowOf(Looper.getMainLooper()).idle();
        bus.onFailure(NetworkTrafficRedirectingState.STARTED);
        assertTrue(shadowCm.getNetworkCallbacks().contains(manager.wifiSlot.callback));
        assertTrue(shadowCm.getNetworkCallbacks().contains(manager.cellSlot.callback));

        // Wi-Fi was asked for as the primary network, cellular only to be held beside it.
        manager.wifiSlot.callback.onAvailable(wifi);
        assertEquals(ConnectionType.WIFI, manager.connectionType);
        // Cellular comes up before its link properties can be read: it is asked for again, and
        // the next callback brings its DNS servers.
        manager.cellSlot.callback.onAvailable(cell);
        assertTrue(shadowCm.getNetworkCallbacks().contains(manager.cellSlot.callback));
        LinkProperties cellLink = new LinkProperties();
        cellLink.addDnsServer(InetAddress.getByName("10.0.0.53"));
        shadowCm.setLinkProperties(cell, cellLink);
        manager.cellSlot.callback.onAvailable(cell);
        assertEquals(ConnectionType.WIFI, manager.connectionType);
        assertTrue(manager.isCellularAvailable() && manager.cellActive);
        assertTrue(events.contains("CELLULAR dns [/10.0.0.53]"));

        // Losing Wi-Fi moves traffic to the cellular network that is held, and the observers hear of it.
        manager.wifiSlot.callback.onLost(wifi);
        assertEquals(ConnectionType.CELLULAR, manager.connectionType);
        assertTrue(events.contains("lost WIFI"));

        // Then losing cellular too leaves no primary network.
        manager.cellSlot.callback.onLost(cell);
        assertEquals(null, manager.connectionType);
    }

    /**
     * The graph's path manager and manager state: with bonding on and the VPN service redirecting
     * traffic, the first START_PATHMANAGER requests both networks.
     */
    @Test
    public void firstStartCommandRequestsBothNetworksOnceTheVpnRedirects() {
        Context context = RuntimeEnvironment.getApplication();
        InjectorComponent graph = (InjectorComponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(context).getComponent();
        graph.getPreferenceService().putBoolean(MelvinorPreference.ENABLED, true);
        graph.getPreferenceService().putBoolean(MelvinorPreference.WIFI_LOADBAL_ENABLED, true);
        graph.getPreferenceService().putBoolean(MelvinorPreference.DOUBLE_TAP, true);
        WifiBondingManager manager = (WifiBondingManager) graph.requestProvider.get();

        // as BaseVpnCacheService reports the tunnel up
        graph.getClientControl().updateRedirectState(NetworkTrafficRedirectingState.STARTED);
        context.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 517));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowConnectivityManager shadowCm = shadowOf(context.getSystemService(ConnectivityManager.class));
        assertTrue(shadowCm.getNetworkCallbacks().contains(manager.wifiSlot.callback));
        assertTrue(shadowCm.getNetworkCallbacks().contains(manager.cellSlot.callback));
        assertFalse(((ProxyNotificationState) graph.dcpNotificationStateProvider.get()).isStopped()); // the proxy tests' results count again
    }

    /** The DNS heartbeat's idle test reads the path's last traffic as a time: data read now is now. */
    @Test
    public void lastTrafficIsWhenDataWasRead() {
        InjectorComponent graph = (InjectorComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(RuntimeEnvironment.getApplication()).getComponent();
        WifiBondingManager manager = (WifiBondingManager) graph.requestProvider.get();
        manager.addBytesIn(ConnectionType.WIFI, 5000);
        assertTrue(System.currentTimeMillis() - manager.getTotalBytes() < 1000);
    }

    /** Stands for a collaborator the path manager only reports to: false, 0 or null everywhere. */
    @SuppressWarnings("unchecked")
    static <T> T quiet(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0)
                    : r == long.class ? Long.valueOf(0) : null;
        });
    }
}
