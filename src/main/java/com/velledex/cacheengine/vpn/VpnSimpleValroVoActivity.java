/*
 * Gives the ValroVo screen the VPN behaviour shared with its sibling screens: after the base
 * resume completes VpnPromptHelper checks the VPN, and settings requests launch
 * VpnSettingsActivity.
 */
package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.valrovo.SimpleValroVoActivity;

import app.wifi.vpn.prompt.VpnPromptHelper;

public class VpnSimpleValroVoActivity extends SimpleValroVoActivity {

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
