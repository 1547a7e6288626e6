/*
 * Points the data saver screen at the VPN variants: its WelviZa link and settings button open VPN
 * activities, and each resume re-runs VpnPromptHelper's VPN check after the base resume.
 */
package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;

import app.wifi.vpn.prompt.VpnPromptHelper;

public class VpnSimpleDataSaverActivity extends SimpleDataSaverActivity {

    @Override
    public Class<?> getWelviZaActivity() {
        return VpnWelviZaActivity.class;
    }

    @Override
    public void onResume() {
        super.onResume();
        VpnPromptHelper.checkVpnAndStartIfNeeded(this, this.serviceManagerState, this.moboSharedPrefs, this.platformRestrictions, clientContext);
    }

    @Override
    public void startSettingsActivity(){
        Intent settingsActivityIntent = new Intent(this, VpnSettingsActivity.class);
        startActivity(settingsActivityIntent);
    }

}
