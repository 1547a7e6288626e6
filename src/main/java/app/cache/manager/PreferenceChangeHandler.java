/*
 * Guava EventBus subscriber that turns preference change events into calls on abstract callbacks,
 * one for each preference of interest. onEvent resolves the event key to a MelvinorPreference and
 * logs the preference's current value. It then dispatches on the enum ordinal to the matching
 * callback, or to two callbacks in order for one ordinal. Subclasses supply every callback.
 * Although the class implements ConnectionStore, it is abstract, so a concrete subclass must also
 * supply that interface's methods.
 */
package app.cache.manager;

import com.google.common.eventbus.Subscribe;
import app.preferences.ConfigEntry;
import app.preferences.PreferenceService;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public abstract class PreferenceChangeHandler implements ConnectionStore {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PreferenceChangeHandler.class.getSimpleName());
    public final PreferenceService prefStore;

    public PreferenceChangeHandler(PreferenceService prefStore) {
        this.prefStore = prefStore;
    }

    /**
     * Runs for every ConfigEntry posted to a bus this object is registered on. There is no key
     * filter before the lookup, so every change pays for a log line and an enum lookup.
     */
    @Subscribe
    public void onEvent(ConfigEntry event) {
        // The message string is built by concatenation before the level check inside debug, so
        // toString runs even when debug is off.
        LOG.debug("onEvent , StoreEvent object: " + event.toString());

        // Keys that do not map to a MelvinorPreference stop here, and no callback runs.
        MelvinorPreference pref = MelvinorPreference.fromKey(event.key);
        if (pref == null) {
            return;
        }
        // The logged value is read from prefStore at handling time, which may be later than the
        // change that produced the event.
        LOG.warn("Preference change detected: {}={}", pref, prefStore.getValue(pref));

        // cases are positions of the preference in MelvinorPreference
        switch (pref.ordinal()) {
            // Dispatch depends on the declaration order of MelvinorPreference. Adding, removing or
            // reordering enum constants shifts which preference reaches which callback, with no
            // compile error.
            case 0:
                onWifiPrivacyChanged();
                break;

            case 5:
                onBlacklistChanged();
                break;

            case 6:
                onWhitelistChanged();
                break;

            case 7:
                onAutoSecureChanged();
                break;

            case 9:
                onRoamingPolicyChanged();
                break;

            case 10:
                onDnsChanged();
                break;

            case 11:
                onSafeWebChanged();
                break;

            case 23:
                onProxyHostChanged();
                break;

            case 26:
                // One of only five callbacks that receive the resolved preference, the others
                // being onTrackingChanged, onStorageChanged, onNetworkTypeChanged and
                // onPreferenceKeyChanged.
                onServerRegionChanged(pref);
                break;

            case 30:
                onProxyPortChanged();
                break;

            case 41:
                onProxyModeChanged();
                break;

            case 43:
                onCellularPolicyChanged();
                break;

            case 50:
                onLoggingChanged();
                break;

            case 52:
                onTrackingChanged(pref);
                break;

            case 58:
                onLocationChanged();
                break;

            case 59:
                onCompressionChanged();
                break;

            case 65:
                onStorageChanged(pref);
                break;

            case 68:
                onConnectivityChanged();
                break;

            case 69:
                onCacheSizeChanged();
                break;

            case 71:
                onDataLimitChanged();
                break;

            case 76:
                onSessionTimeoutChanged();
                break;

            case 77:
                onDeviceIdChanged();
                break;

            case 88:
                onForwardingChanged();
                break;

            case 93:
                onManagementConsoleChanged();
                break;

            case 99:
                onNetworkTypeChanged(pref);
                break;

            case 103:
                onNotificationChanged();
                break;

            case 105:
                onPreferenceKeyChanged(pref);
                break;

            case 120:
                onRetryPolicyChanged();
                break;

            case 121:
                onSubscriptionChanged();
                break;

            case 122:
                onServiceStateChanged();
                break;

            case 124:
                onSecurityLevelChanged();
                break;

            case 126:
                onPreferenceReset();
                break;

            case 127:
                onWifiBondingChanged();
                break;

            case 140:
                onDataSaverChanged();
                break;

            case 145:
                onUpdateIntervalChanged();
                break;

            case 149:
                onPrivacyModeChanged();
                break;

            case 157:
                onVpnEnabledChanged();
                break;

            case 159:
                onCollectionModeChanged();
                break;

            case 165:
                onRegionChanged();
                break;

            // Ordinal 195 triggers only onPreferencesApplied.
            case 195:
                onPreferencesApplied();
                break;

            // Ordinal 199 runs onAccountChanged first and then onPreferencesApplied, so an
            // implementation of the latter can rely on the account update having run.
            case 199:
                onAccountChanged();
                onPreferencesApplied();
                break;

            case 232:
                onTrafficPolicyChanged();
                break;

            case 283:
                onBackgroundSyncChanged();
                break;

            // Every other ordinal is ignored silently, after the warn-level log above.
            default:
                break;
        }
    }

    /**
     * Each callback below has no default body. For a given event, the switch invokes at most one
     * callback, except for ordinal 199, which invokes two.
     */
    public abstract void onAccountChanged();

    public abstract void onAutoSecureChanged();

    public abstract void onBackgroundSyncChanged();

    public abstract void onBlacklistChanged();

    public abstract void onCacheSizeChanged();

    public abstract void onCellularPolicyChanged();

    public abstract void onCollectionModeChanged();

    public abstract void onCompressionChanged();

    public abstract void onConnectivityChanged();

    public abstract void onDataLimitChanged();

    public abstract void onDataSaverChanged();

    public abstract void onDeviceIdChanged();

    public abstract void onDnsChanged();

    public abstract void onForwardingChanged();

    public abstract void onLocationChanged();

    public abstract void onLoggingChanged();

    public abstract void onManagementConsoleChanged();

    /**
     * Receives the resolved enum constant, so an implementation can read or compare it without
     * parsing the key again.
     */
    public abstract void onNetworkTypeChanged(MelvinorPreference pref);

    public abstract void onNotificationChanged();

    public abstract void onPreferenceKeyChanged(MelvinorPreference pref);

    public abstract void onPreferenceReset();

    /**
     * Shared by ordinals 195 and 199, so an implementation must allow being called with or without
     * a preceding onAccountChanged.
     */
    public abstract void onPreferencesApplied();

    public abstract void onPrivacyModeChanged();

    public abstract void onProxyHostChanged();

    public abstract void onProxyModeChanged();

    public abstract void onProxyPortChanged();

    public abstract void onRegionChanged();

    public abstract void onRetryPolicyChanged();

    public abstract void onRoamingPolicyChanged();

    public abstract void onSafeWebChanged();

    public abstract void onSecurityLevelChanged();

    public abstract void onServerRegionChanged(MelvinorPreference pref);

    public abstract void onServiceStateChanged();

    public abstract void onSessionTimeoutChanged();

    public abstract void onStorageChanged(MelvinorPreference pref);

    public abstract void onSubscriptionChanged();

    public abstract void onTrackingChanged(MelvinorPreference pref);

    public abstract void onTrafficPolicyChanged();

    public abstract void onUpdateIntervalChanged();

    public abstract void onVpnEnabledChanged();

    public abstract void onWhitelistChanged();

    public abstract void onWifiBondingChanged();

    /**
     * Mapped to ordinal 0, the first constant of MelvinorPreference.
     */
    public abstract void onWifiPrivacyChanged();
}
