package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.velledex.cacheengine.widget.WelviZaButton;
import com.velledex.utilities.MelvinorPreference;

import app.cache.resources.DrawableIds;
import app.preferences.PreferenceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J2: the launcher's home screen shows each feature button on or off from the preferences; Secure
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

    private static int icon(WelviZaButton button) {
        return shadowOf(button.iconView.getDrawable()).getCreatedFromResId();
    }
}
