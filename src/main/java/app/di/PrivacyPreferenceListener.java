/*
 * Reacts to any ConfigHolder event by re-sending fixed preference entries to the settings object's
 * networkMonitor through onFailure. The notification itself is not read, so every event sends the
 * same six entries in the same order. Each entry is built from the shared prefsStore and
 * preferenceResolver with one MelvinorPreference key.
 */
package app.di;

import com.velledex.utilities.MelvinorPreference;

import app.cache.manager.EventSubscriber;
import app.preferences.ConfigEntry;
import app.preferences.ConfigHolder;

import org.slf4j.Logger;

public class PrivacyPreferenceListener extends EventSubscriber {
    public final MelvinorSettings screenPolicy;

    public PrivacyPreferenceListener(AppModule appModule, MelvinorSettings screenPolicy) {
        this.screenPolicy = screenPolicy;
    }

    @Override
    public void handleEvent(ConfigHolder notification) {
        // Local copies of the settings and its static logger; every entry goes through this one
        // object's fields.
        MelvinorSettings settings = screenPolicy;
        Logger logger = MelvinorSettings.LOG;

        // re-announce the preferences that belong to each hideable feature
        logger.warn("hideValroVoChanged");
        settings.networkMonitor.onFailure(new ConfigEntry(settings.prefsStore, MelvinorPreference.WIFI_PRIVACY.getKey(), settings.preferenceResolver));

        logger.warn("hideWifiBoostChanged");
        // The WiFi boost group and the safe-web group each cover two keys, so two entries follow
        // each of their log lines.
        settings.networkMonitor.onFailure(new ConfigEntry(settings.prefsStore, MelvinorPreference.WIFI_LOADBAL_ENABLED.getKey(), settings.preferenceResolver));
        settings.networkMonitor.onFailure(new ConfigEntry(settings.prefsStore, MelvinorPreference.DOUBLE_TAP.getKey(), settings.preferenceResolver));

        logger.warn("hideDataSaverChanged");
        settings.networkMonitor.onFailure(new ConfigEntry(settings.prefsStore, MelvinorPreference.OPTIMIZATION_LEVEL.getKey(), settings.preferenceResolver));

        logger.warn("hideSafeWebChanged");
        settings.networkMonitor.onFailure(new ConfigEntry(settings.prefsStore, MelvinorPreference.BLACKLIST_ENABLED.getKey(), settings.preferenceResolver));
        settings.networkMonitor.onFailure(new ConfigEntry(settings.prefsStore, MelvinorPreference.DNS_USE_SAFE_DNS.getKey(), settings.preferenceResolver));


    }
}
