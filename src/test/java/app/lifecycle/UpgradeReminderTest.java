package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.melvinor.welviza.preload.PreloadVpnServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import app.network.LoopbackSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Reminders: after an upgrade past the config's new-feature version, the upgrade reminder is set as an
 * alarm; when it goes off, its receiver (the manifest's UpgradeNotificationPublisher) posts the reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeReminderTest {

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void upgradeReminderAlarmPostsItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoopbackSetup.partnerYaml("global:\n"
                + "  newFeatureConfig:\n    triggerVersion: \"2.0\"\n    notifyOnActiveLicense: false\n"
                + "    reminderConfig:\n      enabled: true\n      identifier: upgrade\n      maxReminders: 1\n"
                + "      intervalMillis: 60000\n      notification:\n        title: New in this version\n"
                + "        body: Wi-Fi Boost\n");
        MoboConfigInstance.reset();
        LoopbackSetup.preferences().putString(MelvinorPreference.PREVIOUS_APP_VERSION, "1.0");

        new PreloadVpnServiceManager().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(300);
        assertEquals("New in this version", shadowOf(posted).getContentTitle());
    }
}
