package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.Preference;

import com.velledex.utilities.MelvinorPreference;

import app.daltavel.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J6: the settings screen hides its developer category until the version row has been tapped
 * eight times; the unlock is stored (DEVELOPER_MODE 9) and the category shows. Waits for
 * VpnSettingsActivity's fragment (ChromeCompressionCache, SettingsFragment and its inject
 * declaration).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void developerCategoryUnlocksAfterEightTaps() {
        VpnSettingsActivity activity = Robolectric.buildActivity(VpnSettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settingsfragment1");
        assertNull(fragment.getPreferenceScreen().findPreference("pref_cat_dev"));

        Preference devMode = fragment.findPreference(MelvinorPreference.DEVELOPER_MODE.getKey());
        for (int i = 0; i < 8; i++) {
            devMode.getOnPreferenceClickListener().onPreferenceClick(devMode);
        }
        assertEquals(9, fragment.melvinorPrefs.getInt(MelvinorPreference.DEVELOPER_MODE));
        assertNotNull(fragment.getPreferenceScreen().findPreference("pref_cat_dev"));
    }
}
