/*
 * Abstract preference screen that injects dependencies, loads the settings layout, and places the
 * subclass's fragment in fragment_container under the tag "settingsfragment1".
 */
package com.velledex.cacheengine.app.misc;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velledex.cacheengine.MelvinorContextRegistry;

import app.di.AppSubcomponent;
import app.cache.manager.VpnServiceCallbacks;
import app.cache.resources.LayoutRes;
import app.cache.resources.ViewIds;

import javax.inject.Inject;

public abstract class SettingsActivity extends PreferenceActivity {

	@Inject public VpnServiceCallbacks uiHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent())
				.injectSettingsActivity(this);

		setContentView(LayoutRes.settings);

		// After recreation the framework restores the fragment itself, so adding it only when
		// there is no saved state avoids a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(ViewIds.fragment_container, getFragment(), "settingsfragment1").commit();
		}
	}

	/**
	 * Called only on a fresh creation.
	 */
	public abstract Fragment getFragment();
}
