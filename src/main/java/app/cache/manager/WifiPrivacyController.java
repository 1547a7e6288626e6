/*
 * Turns wifi privacy forwarding on and off as the network changes, announcing each switch with a
 * command intent broadcast. Once a quota is reached, it stays stopped until onReset. onStart and
 * onNetworkInfo act only while the state set by onStateChanged is 3 or 4. onNetworkInfo decides
 * from the DCP config and connection security whether forwarding should be active, and broadcasts
 * only when that decision changes. onStart marks the quota reached and turns forwarding off. The
 * shared flags are changed under the inherited lock.
 */
package app.cache.manager;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.agent.PreferenceStore;
import app.cache.config.CacheUtils;
import app.cache.config.ConnectionStateManager;
import app.network.captiveprobe.DcpAddressState;
import app.network.captiveprobe.ProxyNotificationState;
import app.preferences.ConnectionInfo;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.account.match.AccountMatcher;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.WifiSecuritySubType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WifiPrivacyController extends ProxyNotificationState implements WifiCommandListener {
    public final Context context;
    /**
     * The last forwarding decision; onNetworkInfo compares against it so the 300 or 301 broadcast
     * is sent only on a change.
     */
    public boolean wifiPrivacyActive = false;
    /**
     * Once true, onStart and onNetworkInfo return at once and isStopped reports true until onReset
     * clears it.
     */
    public boolean quotaReached = false;

    /**
     * Starts at 1, outside the active states 3 and 4, so nothing is switched until onStateChanged
     * moves it there.
     */
    public int state = 1;

    @Inject
    public PreferenceStore preferenceStore;

    @Inject
    public WifiPrivacyController(Context context, DcpAddressState addressState, PreferenceService preferences, ConnectionStateManager stateManager, DataCompressionProxyManager proxyManager, NetworkPolicy networkHub) {
        super(addressState, preferences, stateManager, proxyManager, networkHub);
        this.context = context;
    }

    @Override
    public boolean isStopped() {
        return super.isStopped() || quotaReached;
    }

    @Override
    public void onStart() {
        // This guard makes onStart one-shot: a second call after the quota is reached returns at
        // once.
        if (!isStateActive() || quotaReached) {
            return;
        }
        // onResult receives the pending reports before the lock is taken.
        onResult(false, preferenceStore.getPendingReports());

        logger.warn("Max quota reached!");
        synchronized (lock) {
            // Turns forwarding off with the same 301 broadcast that onNetworkInfo uses, but only
            // if it was on.
            if (wifiPrivacyActive) {
                final Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 301);
                AccountMatcher.sendBroadcast(context, intent);
                wifiPrivacyActive = false;
            }
            quotaReached = true;
            // Clearing accessible makes getState return null until it is set again.
            accessible = null;
        }
    }

    @Override
    public void onDelay(long time) {
        // The time is recorded only while protection is on; otherwise it is dropped.
        if (protectionEnabled) {
            this.lastSecureConnectionTime = time;
        }
    }

    @Override
    public boolean isActive() {
        return wifiPrivacyActive;
    }

    @Override
    public Boolean getState() {
        return accessible;
    }

    @Override
    public void setTestSkipped(Boolean accessible) {
        this.accessible = null;
    }

    @Override
    public void onReset() {
        // Returns all four flags to their starting values, which re-arms onStart and
        // onNetworkInfo. The state value is left unchanged.
        synchronized (lock) {
            wifiPrivacyActive = false;
            quotaReached = false;
            accessible = null;
            protectionEnabled = false;
        }
    }

    @Override
    public void onNetworkInfo(ConnectionInfo connectionInfo) {
        if (!isStateActive() || quotaReached) {
            return;
        }

        // The DCP config and the forwarding decision are computed outside the lock; only the
        // comparison, the broadcast and the flag resets are locked.
        final DataCompressionProxyForwardingConfig dcpConfig = proxyManager.getDcpConfig(connectionInfo, preferences, forwardingChannel);
        final boolean newWifiPrivacyActive = CacheUtils.isForwardingEnabled(dcpConfig, preferenceStore, preferenceStore.getLocale(), connectionInfo.isSecure(),
                preferences.getBoolean(MelvinorPreference.SWF_TEMPORARILY_DISABLED_FOR_SSID));
        synchronized (lock) {
            if (newWifiPrivacyActive != wifiPrivacyActive) {
                wifiPrivacyActive = newWifiPrivacyActive;
                if (wifiPrivacyActive) {
                    logger.warn("Wifi privacy enabled, connection=" + connectionInfo);
                    // Command 300 carries the connection's security type, or the OPEN subtype for
                    // an unsecured connection, as its string extra.
                    final Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 300)
                            .putExtra("string", connectionInfo.isSecure() ? connectionInfo.securityType : WifiSecuritySubType.OPEN.toString());
                    AccountMatcher.sendBroadcast(context, intent);
                } else {
                    logger.warn("Wifi privacy disabled, connection=" + connectionInfo + " config=" + dcpConfig);
                    final Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 301);
                    AccountMatcher.sendBroadcast(context, intent);
                }
            }
            // Reset on every network update, whether or not the decision changed.
            accessible = null;

            // Reset the protection flag once the wifi network differs from the last protected one.
            if (((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
                // mostRecentSsid must be non-null here. With wifi switched off this check is
                // skipped, and protection stays as it was.
                if (!mostRecentSsid.equals(lastProtectedSsid)) {
                    protectionEnabled = false;
                    lastProtectedSsid = "";
                }
            }
        }
    }

    @Override
    public void notifyAccessible(boolean accessible) {
        // Command 400 is sent whenever accessible is true. Command 401 is sent for false only when
        // global config enables the DCP disable broadcast.
        if (accessible) {
            final Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 400);
            AccountMatcher.sendBroadcast(context, intent);
        } else if (MoboConfigInstance.get().getGlobal().isSendDcpDisableBroadcast()) {
            final Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 401);
            AccountMatcher.sendBroadcast(context, intent);
        }
    }

    /**
     * Returns true while the current state is 3 or 4.
     */
    public final boolean isStateActive() {
        synchronized (lock) {
            return state == 4 || state == 3;
        }
    }

    @Override
    public void onStateChanged(Context context, int state) {
        synchronized (lock) {
            // Written under the lock that isStateActive also takes.
            this.state = state;
        }
    }

    @Override
    public void onCommand(Context context, int clientId, int commandId, String clientVersion) {
    }
}
