/*
 * Implements SecurityServiceProvider with preload variants of each manager. The software update
 * manager and the heads-up receiver are created along with the object. The service manager is
 * created on first request and then reused.
 */
package app.cache.di;

import app.cache.manager.SecurityServiceProvider;

import com.melvinor.welviza.preload.PreloadServiceManager;
import com.melvinor.welviza.preload.PreloadSoftwareUpdateManager;
import com.melvinor.welviza.preload.PreloadVpnServiceManager;
import com.melvinor.welviza.preload.wifisecurity.PreloadValroVoHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.wifisecurity.BaseValroVoHeadsUpNotificationBroadcastReceiver;
import com.velledex.common.manager.ServiceType;

public class PreloadManagerProvider
implements SecurityServiceProvider {
    public SoftwareUpdateManager softwareUpdateManager = new PreloadSoftwareUpdateManager();
    public BaseValroVoHeadsUpNotificationBroadcastReceiver wifiReceiver = new PreloadValroVoHeadsUpNotificationBroadcastReceiver();
    public ServiceManager serviceManager;

    public PreloadManagerProvider(PreloadModule module) {
    }

    @Override
    public SoftwareUpdateManager getSoftwareUpdateManager() {
        return this.softwareUpdateManager;
    }

    @Override
    public synchronized ServiceManager getService(ServiceType type) {
        if (this.serviceManager == null) {
            this.serviceManager = type == ServiceType.VPN ? new PreloadVpnServiceManager() : new PreloadServiceManager();
        }
        return this.serviceManager;
    }

    @Override
    public BaseValroVoHeadsUpNotificationBroadcastReceiver getHeadsUpReceiver() {
        return this.wifiReceiver;
    }
}
