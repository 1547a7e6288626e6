package app.cache.manager;

import com.velledex.common.config.GlobalConfig;

/**
 * Open Wi-Fi detection settings and the boot hook the service manager calls.
 */
public interface ServiceProvider {

    GlobalConfig.OpenWifiDetectionConfig getGlobalConfig();

    void onBoot();
}
