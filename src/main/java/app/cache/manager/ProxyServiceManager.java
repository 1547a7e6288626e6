package app.cache.manager;

import android.content.Context;
import android.content.Intent;

import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;

import app.account.match.AccountMatcher;
import app.agent.PreferenceStore;
import app.cache.config.ConnectionStateManager;
import app.di.MelvinorSettings;
import app.network.captiveprobe.DcpAddressState;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

/**
 * The pausing policy the graph hands out as its StateListener: start, stop and error are passed
 * to the proxy manager service (its heartbeat) as ACTION_COMMAND broadcasts.
 */
public class ProxyServiceManager extends DataCompressionPolicy {
    public final Context context;
    public final DcpAddressState addressState;

    public ProxyServiceManager(Context context, ConnectionStateManager connectionManager, PreferenceService store,
                               DataCompressionProxyManager proxyManager, NetworkPolicy dataPolicy,
                               DcpAddressState addressState, PreferenceStore accountInfo, MelvinorSettings safeWebState) {
        super(store, proxyManager, connectionManager, dataPolicy, accountInfo, safeWebState);
        this.context = context;
        this.addressState = addressState;
    }

    /** PROXY_ENABLE on the configured proxy port: the proxy manager starts its heartbeat. */
    @Override
    public void onStart() {
        LOG.debug("onStart: proxy enable");
        sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 504)
                .putExtra("int", MoboConfigInstance.get().getGlobal().getProxyPort()));
    }

    /** The VPN's own command (112 VPN_DISABLE, 113 VPN_PAUSE) for the stop the manager state hands on, else 0. */
    public int vpnCommand;

    /** PROXY_DISABLE: the proxy manager unsets the proxy and stops its heartbeat; a running VPN gets vpnCommand. */
    @Override
    public void onStop() {
        LOG.debug("onStop: proxy disable");
        sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 2));
        if (vpnCommand != 0) {
            sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", vpnCommand));
        }
    }

    /** PROXY_PAUSE for the named app; the heartbeat resumes once it leaves the foreground. */
    @Override
    public void onError(String app) {
        LOG.warn("onError: pausing proxy for {}", app);
        sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 3).putExtra("string", app));
    }

    public final void sendCommand(Intent intent) {
        AccountMatcher.sendBroadcast(context, intent);
    }
}
