package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;

import app.wifi.vpn.prompt.VpnPromptHelper;

/**
 * SimpleWifiBoostActivity used in the VPN app. Checks the VPN state on resume
 * and opens the VPN settings screen.
 */
public class VpnSimpleWifiBoostActivity extends SimpleWifiBoostActivity {
    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume() so the base screen has resumed before the VPN state is
        // checked and a start is requested if needed.
        VpnPromptHelper.checkVpnAndStartIfNeeded(this, serviceManagerState, moboSharedPrefs,
                platformRestrictions, clientContext);

    }

    @Override
    public void startSettingsActivity() {
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }
}
