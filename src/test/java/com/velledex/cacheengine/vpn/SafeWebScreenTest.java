package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragment;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.core.resources.R;
import app.preferences.PreferenceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Safe Web screen's button turns the blacklist on at once; turning it off asks first, and
 * only the confirmation switches it off.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeWebScreenTest {

    @Test
    public void buttonSwitchesBlacklistOffOnlyAfterConfirmation() {
        MoboConfigInstance.get().getGlobal().getBlacklistConfig().setAvailable(true);
        ActivityController<VpnSimpleSafeWebActivity> controller =
                Robolectric.buildActivity(VpnSimpleSafeWebActivity.class).setup();
        VpnSimpleSafeWebActivity activity = controller.get();
        PreferenceService prefs = activity.moboSharedPrefs;
        prefs.putBoolean(MelvinorPreference.BLACKLIST_ENABLED, false);
        prefs.putBoolean(MelvinorPreference.DNS_USE_SAFE_DNS, false);
        controller.pause().resume();
        assertFalse(activity.buttonOn);

        activity.onOffButton.performClick();
        assertTrue(activity.buttonOn);
        assertTrue(prefs.getBoolean(MelvinorPreference.BLACKLIST_ENABLED));

        activity.onOffButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(MelvinorPreference.BLACKLIST_ENABLED));

        activity.onOffButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.buttonOn);
        assertFalse(prefs.getBoolean(MelvinorPreference.BLACKLIST_ENABLED));
    }

    /** Data Saver: the level row lists three levels; the chosen one becomes the optimization level. */
    @Test
    public void dataSaverLevelChoiceBecomesOptimizationLevel() {
        VpnSimpleDataSaverActivity activity = Robolectric.buildActivity(VpnSimpleDataSaverActivity.class).setup().get();
        SimpleDataSaversPreferenceFragment fragment = (SimpleDataSaversPreferenceFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.simple_data_saver_preference_fragment_id);
        assertEquals(3, fragment.savingsLevelPreference.getEntries().length);
        fragment.savingsLevelPreference.callChangeListener("3");
        assertEquals("Standard", fragment.savingsLevelPreference.getSummary());
        activity.onButtonStateChanged(true);
        assertEquals("3", fragment.featureManager.preferences.getString(MelvinorPreference.OPTIMIZATION_LEVEL));
    }
}
