/*
 * Describes the preload cache service and chooses once, at construction, between proxy mode and
 * VPN mode; most getters branch on that choice. The constructor reads the app's package flags and
 * the global config to set proxyMode, then builds the notification marker from the service type,
 * so proxyMode must be decided first. The other getters return fixed classes, resource ids or
 * constants. getConfigPath builds a notification text from the current Wi-Fi SSID.
 */
package app.cache.di;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.melvinor.boost.valrovo.R;
import com.melvinor.welviza.preload.PreloadCacheService;
import com.melvinor.welviza.preload.PreloadCaptivePortalCheckTaskService;
import com.melvinor.welviza.preload.PreloadVpnService;
import com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettingsImpl;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnPromptActivity;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.cacheengine.vpn.VpnSimpleWelviZaActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;

import app.account.ServiceDescriptor;
import app.agent.marker.Marker;
import app.cache.captiveportal.VpnNotificationController;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.SecurityServiceProvider;
import app.lifecycle.ConnectivityUtils;
import app.lifecycle.ServiceStarter;
import app.preferences.PreferenceService;

import javax.inject.Inject;

public class CacheServiceConfig implements ServiceDescriptor {

    public final PreferenceService preferences;
    public final PrivacyToggle launchHelper;
    public final Context context;
    public final Marker serviceInfo;
    /**
     * Set only in the constructor in this class; true selects PreloadCacheService, no prompt
     * activity and the PROXY service type.
     */
    public boolean proxyMode = false;

    @Inject
    public CacheServiceConfig(final Context context, final PreferenceService preferences, final PrivacyToggle launchHelper, SecurityServiceProvider serviceProvider) {
        this.context = context;
        this.preferences = preferences;
        this.launchHelper = launchHelper;

        final PackageManager pm = context.getPackageManager();
        // Stays false if the package lookup fails, which leaves the choice to the global config.
        boolean isIntegrated = false;
        try {
            final ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // System apps, including updated ones, run in proxy mode
            final int systemFlags = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM;
            isIntegrated = ((appInfo.flags & systemFlags) != 0);
        } catch (final PackageManager.NameNotFoundException ignore) {
        }

        // Proxy mode wins whenever the app is a system app or the global config does not enable
        // VPN operating mode; VPN mode needs a non-system app and VPN operating mode enabled.
        proxyMode = isIntegrated || !MoboConfigInstance.get().getGlobal().isVpnOperatingMode();

        // getServiceType reads proxyMode, so this must come after the assignment above; the marker
        // is built from the class of the matching service.
        serviceInfo = new VpnNotificationController(context,serviceProvider.getService(getServiceType()).getClass());
    }

    @Override
    public void initialize() {
        // Starts whichever task class the current mode selects, passing launchHelper and this
        // descriptor.
        ServiceStarter.startServiceSafely(context,new Intent(context,getTaskClass()),launchHelper,this, false);
    }

    @Override
    public Class<?> getTaskClass() {
        return (proxyMode) ? PreloadCacheService.class : PreloadVpnService.class;
    }

    @Override
    public Class<?> getConfigClass() {
        return PreloadCaptivePortalCheckTaskService.class;
    }

    @Override
    public Marker getSettings() {
        return serviceInfo;
    }

    @Override
    public Class<?> getReceiverClass() {
        return SendSupportRequestActivity.class;
    }

    @Override
    public Class<?> getServiceClass() {
        // Proxy mode has no prompt activity, so this is null there.
        return (proxyMode) ? null : VpnPromptActivity.class;
    }

    @Override
    public String getName() {
        return CacheUtilities.getApplicationName(context);
    }

    @Override
    public boolean isEnabled() {
        // Proxy mode reads the plain ENABLED preference; VPN mode asks BaseVpnCacheService, using
        // the same preferences.
        if (proxyMode) {
            return preferences.getBoolean(MelvinorPreference.ENABLED);
        } else {
            return BaseVpnCacheService.isVpnEnabled(preferences);
        }
    }

    @Override
    public void onError(final Exception exception) {
        final Context context = this.context;
        // Null messages and messages matching neither text are ignored; only file-descriptor
        // exhaustion (EMFILE) and cursor window allocation failures reach the resource error
        // handler.
        if (exception.getMessage() == null) {
            return;
        }
        if(exception.getMessage().contains("EMFILE")) {
            ServiceManager.handleResourceError(context, exception.getMessage());
        }
        else if(exception.getMessage().contains("Cursor window allocation")) {
            ServiceManager.handleResourceError(context, exception.getMessage());
        }
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public ServiceType getServiceType() {
        return (proxyMode) ? ServiceType.PROXY : ServiceType.VPN;
    }

    @Override
    public Class<?> getActivityClass() {
        return PreloadValroVoSettingsImpl.class;
    }

    @Override
    public Class<?> getProviderClass() {
        return VpnSetupWizardActivity.class;
    }

    @Override
    public Class<?> getHandlerClass() {
        return PreloadValroVoSettingsImpl.class;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return VpnSimpleWelviZaActivity.class;
    }

    @Override
    public int getMinThreads() {
        // Returns a notification icon resource id that differs by mode.
        return (proxyMode) ? R.drawable.ic_notification_do : R.drawable.ic_notification_swf;
    }

    @Override
    public int getMaxThreads() {
        // This getter and the ones below return fixed resource ids or constants regardless of
        // mode.
        return R.array.mmc_values;
    }

    @Override
    public int getVersion() {
        return R.array.admin_urls;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "WelviZaApk_preload.apk";
    }

    @Override
    public int getTimeout() {
        return -100;
    }

    @Override
    public int getPort() {
        return R.array.download_urls;
    }

    @Override
    public int getRetryCount() {
        return R.drawable.ic_launcher;
    }

    @Override
    public int getBatchSize() {
        return R.layout.simple_cache_front_activity;
    }

    @Override
    public boolean isDebug() {
        return true;
    }

    @Override
    public String getConfigPath() throws NotFoundException {
        try {
            // Every failure, including the missing-SSID case thrown just below, is caught and
            // rethrown as a NotFoundException with the original message.
            String ssid = ConnectivityUtils.getWifiSsid(context);
            if (ssid == null) {
                throw new NotFoundException("No SSID");
            } else {
                final String netName;
                final String nameLower = ssid.toLowerCase();
                // The check ignores case and appends the suffix only when it is missing: SSID Cafe
                // becomes Cafe Wi-Fi, while HomeWIFI is kept as it is.
                if (nameLower.endsWith("wifi") || nameLower.endsWith("wi-fi")) {
                    netName = ssid;
                } else {
                    netName = ssid + " Wi-Fi";
                }

                // The localized resource string is a format pattern that receives the network
                // name.
                return String.format(context.getString(R.string.wifi_privacy_notification_content_with_ssid), netName);
            }
        } catch (Exception e) {
            throw new NotFoundException(e.getMessage());
        }
    }
}
