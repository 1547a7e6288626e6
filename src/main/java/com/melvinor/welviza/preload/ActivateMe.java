package com.melvinor.welviza.preload;

import android.app.IntentService;
import android.content.Intent;
import android.net.VpnService;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.MelvinorPreference;

import javax.inject.Inject;

import app.account.ServiceDescriptor;
import app.cache.di.PreloadComponent;
import app.cache.manager.ClientControl;
import app.cache.manager.PrivacyToggle;
import app.lifecycle.ServiceStarter;
import app.preferences.PreferenceService;

/**
 * Turns the optimizer on when asked by an intent: marks it enabled and starts the VPN service, or
 * first the VPN permission prompt while the user has not granted it.
 */
public class ActivateMe extends IntentService {

    @Inject
    public ServiceDescriptor clientContext;
    @Inject
    public PrivacyToggle platformRestrictions;
    @Inject
    public ClientControl serviceManagerState;
    @Inject
    public PreferenceService moboSharedPrefs;

    public ActivateMe() {
        super("ActivateMe");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreloadComponent component = (PreloadComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        component.injectActivateMe(this);
        moboSharedPrefs.putBoolean(MelvinorPreference.ENABLED, true);
        serviceManagerState.setEnabled(true);
        if (VpnService.prepare(this) != null) {
            PreloadServiceManager.logger.info("ActivateMe: VPN permission needed first");
            startActivity(new Intent(this, clientContext.getServiceClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        ServiceStarter.startServiceSafely(this, new Intent(this, clientContext.getTaskClass()), platformRestrictions, clientContext, false);
    }
}
