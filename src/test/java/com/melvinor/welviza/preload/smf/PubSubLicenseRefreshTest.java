package com.melvinor.welviza.preload.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velledex.utilities.MelvinorPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A plan change from the carrier's framework starts the licence refresh service; the refresh
 * finds no licence (carrier billing has no subscription), so no welcome notification is shown and
 * the user stays unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
public class PubSubLicenseRefreshTest {

    @Test
    public void aPlanChangeRefreshesAndFindsNoLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PubSubNotificationReceiver().onReceive(app, new Intent("com.evdaro.ms.services.action.PLAN_CHANGE"));
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PubSubLicenseRefreshService.class.getName(), started.getComponent().getClassName());

        final PubSubLicenseRefreshService service = Robolectric.buildService(PubSubLicenseRefreshService.class, started).create().get();
        // a licence flag left from before the change
        service.preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, true);
        // the service handles its intents off the main thread
        Thread worker = new Thread(() -> service.onHandleIntent(started));
        worker.start();
        for (long end = System.currentTimeMillis() + 60000; worker.isAlive() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            worker.join(20);
        }
        assertFalse(service.preferences.getBoolean(MelvinorPreference.LICENSE_ACTIVE));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17));
    }
}
