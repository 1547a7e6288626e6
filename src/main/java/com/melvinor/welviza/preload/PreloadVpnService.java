/*
 * VPN cache service that opens PreloadSettings when no VPN preference is stored and resets
 * notifications and flags when its state becomes 1. It records revocation and starts the
 * retry-server service when the AOID preference changes before the purchase state is known. Config
 * and command callbacks route to the superclass through applyConfig and executeCommand.
 */
package com.melvinor.welviza.preload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velledex.billing.services.ValroVoRetryServerIntentService;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.MelvinorPreference;

import app.cache.di.StateFlags;
import app.lifecycle.ServiceStarter;
import app.preferences.Callback;

public class PreloadVpnService extends VpnCacheService {

    public StateFlags serviceState;

    public PreloadVpnService() {
        this.serviceState = new StateFlags();
    }

    public void resetServiceState() {
        wifiPrivacyNotificationShown = false;
        // Clears the deferral flag and cancels notifications 3 and 2 so they can be shown again
        // after the reset.
        ServiceManager.userCountDeferred = false;
        ServiceManager.cancelNotification(getApplicationContext(), 3);
        ServiceManager.cancelNotification(getApplicationContext(), 2);
    }

    @Override
    public boolean isStartActivity() {
        // Returns true only after launching settings; NEW_TASK is required to start an activity
        // from a service context, and REORDER_TO_FRONT reuses a running instance.
        if(!moboSharedPrefs.getBoolean(getPrefHasVpn())) {
            Intent in = new Intent(this.getApplicationContext(), PreloadSettings.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(in);
            return true;
        }
        return false;
    }

    @Override
    public void doDcpAccessibleNotification(boolean accessible) {

    }

    @Override
    public void doOnWifiPrivacychanged(boolean privacyEnabled) {

    }

    @Override
    public void handleState() {
        // Only state 1 triggers the reset; other states do nothing here.
        if (state == 1) {
            resetServiceState();
        }
    }

    @Override
    public Callback<MoboConfig> getSimpleCallbackAPI(){
        // The service itself is the config callback, so results arrive in callback below.
        return this;
    }

    public void applyConfig(MoboConfig value) {
        // Calling super directly keeps the overridden callback from recursing into itself.
        super.callback(value);
    }

    @Override
    public void callback(MoboConfig moboConfig) {
        // The merged static helper's config step: the service's own handling, through applyConfig.
        applyConfig(moboConfig);
    }

    public void executeCommand(Context context, int intentCode, int startId, String tid) {
        // Calls super.onCommand directly, so the override below does not loop back into itself.
        super.onCommand(context, intentCode, startId, tid);
    }
   
    @Override
    public void onCommand(Context context, int intentCode, int startId, String tid) {
        // The merged static helper's command step: the service's own command handling, through
        // executeCommand.
        executeCommand(context, intentCode, startId, tid);
    }

    @Override
    public void onRevokeImpl() {
        super.onRevokeImpl();
        // The flag is written after the superclass revoke handling completes.
        moboSharedPrefs.putBoolean(MelvinorPreference.VPN_REVOKED, true);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        
        // A case-insensitive key match starts the retry service only while the purchase-to-MMC
        // state is still unknown.
        if (key.equalsIgnoreCase(MelvinorPreference.AOID.getKey())  && !moboSharedPrefs.getBoolean(MelvinorPreference.PURCHASE_TO_MMC_STATE_KNOWN)) {
            
            Intent retryIntent = new Intent(this, ValroVoRetryServerIntentService.class);
            ServiceStarter.startServiceSafely(getApplicationContext(), retryIntent, this.platformRestrictions, clientContext, false);
            
        }
    }
}
