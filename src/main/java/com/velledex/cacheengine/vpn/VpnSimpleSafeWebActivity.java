/*
 * Adapts the safe web screen for the VPN build: each resume hands the activity's service state,
 * preferences, platform restrictions and client context to VpnPromptHelper, and settings opens
 * VpnSettingsActivity.
 */
package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.safeweb.SimpleSafeWebActivity;

import app.wifi.vpn.prompt.VpnPromptHelper;

public class VpnSimpleSafeWebActivity extends SimpleSafeWebActivity {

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
