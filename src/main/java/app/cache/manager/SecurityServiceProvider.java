/*
 * Exposes the heads-up notification receiver, a service manager looked up by ServiceType, and the
 * software update manager.
 */
package app.cache.manager;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.wifisecurity.BaseValroVoHeadsUpNotificationBroadcastReceiver;
import com.velledex.common.manager.ServiceType;

public interface SecurityServiceProvider {
    BaseValroVoHeadsUpNotificationBroadcastReceiver getHeadsUpReceiver();

    ServiceManager getService(ServiceType serviceType);

    SoftwareUpdateManager getSoftwareUpdateManager();
}
