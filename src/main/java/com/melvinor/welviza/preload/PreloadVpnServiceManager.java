/*
 * VPN service manager that enables purchasing and runs the preload boot and upgrade steps before
 * the superclass versions. It injects its dependencies on every broadcast before the base receiver
 * dispatches.
 */
package com.melvinor.welviza.preload;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.vpn.VpnServiceManager;
import com.velledex.utilities.MelvinorPreference;

import app.cache.di.PreloadComponent;

public class PreloadVpnServiceManager extends VpnServiceManager {

  @Override
  public boolean isValroVoPurchasingEnabled() {
    return true;
  }

    @Override
    public void onBootCompleted(Context context){
        // Order matters: boot handling, then preparation, then ENABLED is set, and only then does
        // the superclass run and see ENABLED already true.
        PreloadServiceManager.handleBootCompleted(context, this.serviceRunner, moboSharedPrefs, this.serviceJobConfig);
        PreloadServiceManager.prepareOnBoot(context, this.serviceRunner, moboSharedPrefs);
        moboSharedPrefs.putBoolean(MelvinorPreference.ENABLED, true);
        super.onBootCompleted(context);
    }

    @Override
    public void onPackageUpgraded(Context context) {
        PreloadServiceManager.handlePackageUpgraded(context, this.serviceRunner, moboSharedPrefs, this.serviceJobConfig);
        super.onPackageUpgraded(context);
    }

    @Override
    public void onReceive(Context context, Intent intent){
        ((PreloadComponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(context.getApplicationContext())
                .getComponent())
                .injectVpnServiceManager(this);
        // Injection comes first so fields used by the boot and upgrade handlers are set before the
        // base receiver dispatches to them.
        super.onReceive(context, intent);
    }
}
