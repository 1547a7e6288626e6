package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.LayoutInflater;

import com.melvinor.welviza.preload.PreloadApplication;
import com.velledex.cacheengine.preference.DataSavingsLevelSeekBarPreference;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.cache.di.InjectorComponent;
import app.cache.manager.VpnServiceCallbacks;
import app.cache.resources.LayoutRes;
import app.daltavel.SettingsFragment;
import app.network.LoopbackSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen hides its developer category until the version row has been tapped
 * eight times; the unlock is stored (DEVELOPER_MODE 9) and the category shows. Waits for
 * VpnSettingsActivity's fragment (ChromeCompressionCache, SettingsFragment and its inject
 * declaration).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void developerCategoryUnlocksAfterEightTaps() {
        SettingsFragment fragment = open();
        assertNull(fragment.getPreferenceScreen().findPreference("pref_cat_dev"));

        Preference devMode = fragment.findPreference(MelvinorPreference.DEVELOPER_MODE.getKey());
        for (int i = 0; i < 8; i++) {
            devMode.getOnPreferenceClickListener().onPreferenceClick(devMode);
        }
        assertEquals(9, fragment.melvinorPrefs.getInt(MelvinorPreference.DEVELOPER_MODE));
        assertNotNull(fragment.getPreferenceScreen().findPreference("pref_cat_dev"));
    }

    /** The Subscription period row's text becomes the minutes the app reads; a non-number is refused with a toast. */
    @Test
    public void subscriptionPeriodRowSetsTheMinutes() {
        SettingsFragment fragment = open();
        EditTextPreference period = (EditTextPreference)
                fragment.findPreference(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES_STRING.getKey());
        period.setText("90");
        assertEquals(90, fragment.melvinorPrefs.getInt(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES));
        period.setText("ten");
        assertEquals("Invalid subscription interval: ten", ShadowToast.getTextOfLatestToast());
        assertEquals(90, fragment.melvinorPrefs.getInt(MelvinorPreference.SUBSCRIPTION_PERIOD_MINUTES));
    }

    /**
     * The cache size is kept as an int (the Data Saver screen stores it) and the screen still opens;
     * the top level chosen on the screen is saved as "7", whose bits the app reads.
     */
    @Test
    public void reopensWithIntCachePercentAndSavesTheChosenOptimizationLevel() {
        open().melvinorPrefs.putInt(MelvinorPreference.CACHE_PERCENT, 25);
        SettingsFragment fragment = open();
        assertEquals(25, fragment.melvinorPrefs.getInt(MelvinorPreference.CACHE_PERCENT));

        DataSavingsLevelSeekBarPreference level = (DataSavingsLevelSeekBarPreference)
                fragment.findPreference(MelvinorPreference.OPTIMIZATION_LEVEL.getKey());
        level.onBindDialogView(LayoutInflater.from(fragment.getActivity()).inflate(LayoutRes.data_savings_seekbar_preference, null));
        level.seekBar.setProgress(100);
        level.onDialogClosed(true);
        assertEquals("7", fragment.melvinorPrefs.getString(MelvinorPreference.OPTIMIZATION_LEVEL));
        assertTrue(fragment.melvinorPrefs.isOptimizationBit2());
    }

    /**
     * The Start on boot row shows the value the app reads (ENABLE_ON_REBOOT: the config's, true in the
     * base config) and opening the screen stores none, so a partner YAML's false holds for the next boot.
     */
    @Test
    public void startOnBootRowShowsTheValueTheAppUses() throws Exception {
        assertTrue(((CheckBoxPreference) open().findPreference(MelvinorPreference.ENABLE_ON_REBOOT.getKey())).isChecked());
        LoopbackSetup.partnerYaml("global:\n  enableOnReboot: false\n");
        MoboConfigInstance.reload();

        SettingsFragment fragment = open();
        assertFalse(((CheckBoxPreference) fragment.findPreference(MelvinorPreference.ENABLE_ON_REBOOT.getKey())).isChecked());
        assertFalse(fragment.melvinorPrefs.getBoolean(MelvinorPreference.ENABLE_ON_REBOOT));
    }

    /** The Bandwidth overlay row shows the overlay setting that the proxy reads; turning it on starts the overlay, off stops it. */
    @Test
    public void bandwidthOverlayRowShowsTheOverlaySetting() {
        open().melvinorPrefs.putBoolean(MelvinorPreference.SHOW_BANDWIDTH_OVERLAY, true);
        SettingsFragment fragment = open();
        assertTrue(((CheckBoxPreference) fragment.findPreference(MelvinorPreference.SHOW_BANDWIDTH_OVERLAY.getKey())).isChecked());
        VpnServiceCallbacks overlay = ((InjectorComponent) ((PreloadApplication) RuntimeEnvironment.getApplication()).component)
                .provideUiHelperProvider.get();
        assertTrue(overlay.isRunning());
        fragment.melvinorPrefs.putBoolean(MelvinorPreference.SHOW_BANDWIDTH_OVERLAY, false);
        assertFalse(overlay.isRunning());
    }

    private static SettingsFragment open() {
        VpnSettingsActivity activity = Robolectric.buildActivity(VpnSettingsActivity.class).setup().get();
        return (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settingsfragment1");
    }
}
