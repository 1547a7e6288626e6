package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.velledex.cacheengine.widget.WelviZaButton;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.cache.resources.DrawableIds;
import app.network.LoopbackSetup;
import app.preferences.PreferenceService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher's home screen shows each feature button on or off from the preferences; Secure
 * Wi-Fi stays off for an unpaid user even when switched on. Waits for VpnSimpleWelviZaActivity and
 * its graph (injectSimpleWelviZaActivity, injectHomePresenter).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void featureButtonsFollowPreferencesAndLicence() {
        VpnSimpleWelviZaActivity activity = Robolectric.buildActivity(VpnSimpleWelviZaActivity.class).setup().get();
        PreferenceService prefs = activity.moboSharedPrefs;
        prefs.putBoolean(MelvinorPreference.ENABLED, true);
        prefs.putBoolean(MelvinorPreference.WIFI_PRIVACY, true);
        prefs.putBoolean(MelvinorPreference.BLACKLIST_ENABLED, true);
        activity.presenter.updateFeatureButtons();
        assertEquals(DrawableIds.safe_web_on, icon(activity.ui.safeWebButton));
        assertEquals(DrawableIds.secure_wifi_off, icon(activity.ui.valroVoButton));

        prefs.putBoolean(MelvinorPreference.BLACKLIST_ENABLED, false);
        prefs.putBoolean(MelvinorPreference.DNS_USE_SAFE_DNS, false);
        activity.presenter.updateFeatureButtons();
        assertEquals(DrawableIds.safe_web_off, icon(activity.ui.safeWebButton));
    }

    /** Unsubscribed, the subscribe section stays when a preference the screen hears changes. */
    @Test
    public void subscribeSectionStaysWhileUnsubscribedAfterAPreferenceChange() {
        VpnSimpleWelviZaActivity activity = Robolectric.buildActivity(VpnSimpleWelviZaActivity.class).setup().get();
        activity.moboSharedPrefs.putBoolean(MelvinorPreference.BLACKLIST_ENABLED, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.ui.premiumLayout.getVisibility());
    }

    /** The Wi-Fi Boost screen turns boost on, and off once confirmed; the home screen's BOND row follows. */
    @Test
    public void wifiBoostScreenSwitchesBoostAndTheHomeBondRowFollows() {
        VpnSimpleWelviZaActivity home = Robolectric.buildActivity(VpnSimpleWelviZaActivity.class).setup().get();
        VpnSimpleWifiBoostActivity boost = Robolectric.buildActivity(VpnSimpleWifiBoostActivity.class).setup().get();
        assertFalse(boost.buttonOn);
        boost.onOffButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(boost.buttonOn);
        assertTrue(boost.moboSharedPrefs.getBoolean(MelvinorPreference.WIFI_LOADBAL_ENABLED));
        assertEquals(DrawableIds.dbltap_on, icon(home.ui.wifiBoostButton));

        boost.onOffButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(boost.buttonOn);
        assertFalse(boost.moboSharedPrefs.getBoolean(MelvinorPreference.DOUBLE_TAP));
        assertEquals(DrawableIds.dbltap_off, icon(home.ui.wifiBoostButton));
    }

    /**
     * A partner YAML (where the app keeps it, merged over the base) gives a trial phase with a
     * survey; the survey notification opens the home screen, which once registered shows its page.
     */
    @Test
    public void surveyNotificationShowsThePhaseSurveyPage() throws Exception {
        LoopbackSetup.partnerYaml("global:\n  trial:\n    enabled: true\n"
                + "    phases:\n      - name: first-week\n        survey:\n          url: http://127.0.0.1:8080/survey\n");
        MoboConfigInstance.reload();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VpnSimpleWelviZaActivity.class).putExtra("show_survey", true);
        VpnSimpleWelviZaActivity activity = Robolectric.buildActivity(VpnSimpleWelviZaActivity.class, intent).setup().get();
        activity.moboSharedPrefs.putLong(MelvinorPreference.AOID, 42L);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment survey = activity.getSupportFragmentManager().findFragmentByTag("survey_fragment_tag");
        assertEquals("http://127.0.0.1:8080/survey", shadowOf((WebView) survey.getView()).getLastLoadedUrl());
    }

    @After
    public void dropPartnerConfig() {
        MoboConfigInstance.config = null;
    }

    private static int icon(WelviZaButton button) {
        return shadowOf(button.iconView.getDrawable()).getCreatedFromResId();
    }
}
