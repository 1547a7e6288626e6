package com.melvinor.welviza.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;

import com.melvinor.boost.valrovo.R;
import com.velledex.utilities.MelvinorPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The EULA notification opens the EULA screen; accept without the box counts one dismissal,
 * accept with "don't show again" stores the EULA as handled, and no notification follows.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {

    @Test
    public void acceptStoresTheEulaState() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(EulaService.class).create().get().onHandleIntent(null);
        assertEquals(1, shadowOf(notifications).size());

        EULAActivity first = Robolectric.buildActivity(EULAActivity.class).setup().get();
        first.findViewById(R.id.preload_eula_accept).performClick();
        assertTrue(first.isFinishing());
        assertEquals(1, first.preferences.getInt(MelvinorPreference.EULA_NOTIFICATION_SHOWN));
        assertFalse(PreloadServiceManager.isEulaHandled(first.preferences));

        EULAActivity second = Robolectric.buildActivity(EULAActivity.class).setup().get();
        ((CheckBox) second.findViewById(R.id.preload_eula_do_not_show)).setChecked(true);
        second.findViewById(R.id.preload_eula_accept).performClick();
        assertTrue(PreloadServiceManager.isEulaHandled(second.preferences));
        assertTrue(second.preferences.getBoolean(MelvinorPreference.EULA_NAVIGATED));

        notifications.cancelAll();
        Robolectric.buildService(EulaService.class).create().get().onHandleIntent(null);
        assertEquals(0, shadowOf(notifications).size());
    }
}
