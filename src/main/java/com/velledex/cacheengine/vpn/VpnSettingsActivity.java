/*
 * Shows the base settings screen with a newly created ChromeCompressionCache fragment as its
 * content.
 */
package com.velledex.cacheengine.vpn;

import android.app.Fragment;

import com.velledex.cacheengine.app.misc.SettingsActivity;

import app.wifi.vpn.prompt.ChromeCompressionCache;

/**
 * Settings screen of the VPN service.
 */
public class VpnSettingsActivity extends SettingsActivity {

    @Override
	public Fragment getFragment() {
		return new ChromeCompressionCache();
	}
}
