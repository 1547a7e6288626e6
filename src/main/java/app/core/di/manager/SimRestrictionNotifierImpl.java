package app.core.di.manager;

import android.app.NotificationManager;
import android.content.Context;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import app.cache.manager.EventNotificationRegistry;
import app.cache.manager.ServiceProvider;
import app.cache.manager.VpnServiceCallbacks;
import app.preferences.PreferenceService;

/**
 * The graph's ServiceProvider: the open Wi-Fi detection settings of the current config, and on
 * boot the SIM-restriction notice (id 1988) from before the restart is taken down.
 */
public class SimRestrictionNotifierImpl implements ServiceProvider {
    public final Context context;
    public final PreferenceService preferences;
    public final EventNotificationRegistry registry;
    public final VpnServiceCallbacks callbacks;

    public SimRestrictionNotifierImpl(Context context, PreferenceService preferences, EventNotificationRegistry registry,
            VpnServiceCallbacks callbacks) {
        this.context = context;
        this.preferences = preferences;
        this.registry = registry;
        this.callbacks = callbacks;
    }

    @Override
    public GlobalConfig.OpenWifiDetectionConfig getGlobalConfig() {
        return MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig();
    }

    @Override
    public void onBoot() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(1988);
        }
    }
}
