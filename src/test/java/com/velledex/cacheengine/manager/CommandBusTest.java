package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.melvinor.welviza.preload.PreloadVpnServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.util.StartServiceJob;
import com.velledex.utilities.MelvinorPreference;

import app.cache.manager.HeartbeatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The command bus. An ACTION_COMMAND broadcast reaches the manifest receiver
 * (PreloadVpnServiceManager), which hands what it does not handle itself to
 * ServiceManagerIntentService; the command then reaches the manager state (ClientControl). On boot
 * the receiver schedules the start job once the app is enabled, and the configured reminders, whose
 * alarms reach their publisher and post the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandBusTest {

    /** The intent service, started in the foreground (background limits apply), goes to the foreground with the services' notification. */
    @Test
    public void captivePortalCommandReachesTheManagerStateThroughTheIntentService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent command = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 118);
        new PreloadVpnServiceManager().onReceive(app, command);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceManagerIntentService.class.getName(), started.getComponent().getClassName());
        ServiceManagerIntentService service =
                Robolectric.buildIntentService(ServiceManagerIntentService.class, started).create().get();
        assertEquals("2233", shadowOf(service).getLastForegroundNotification().getChannelId()); // the services' channel
        BaseServiceManagerState state = (BaseServiceManagerState) service.serviceController;
        assertFalse(state.captive);
        service.onHandleIntent(started);
        assertTrue(state.captive);
        // paused while captive
        assertTrue(state.isChangeAllowed(com.velledex.utilities.Constants.StateChangeReason.CONNECTION_CHANGE));
    }

    @Test
    public void bootSchedulesTheStartJobWhenEnabled() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceManager manager = new PreloadVpnServiceManager();
        manager.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        manager.preferences.putBoolean(MelvinorPreference.ENABLED, true);
        manager.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(StartServiceJob.class.getName(), job.getService().getClassName());
    }

    @Test
    public void bootSchedulesTheConfiguredReminderAndItsAlarmPostsTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReminderConfig reminder = new ReminderConfig();
        reminder.setIdentifier("r1");
        reminder.setMaxReminders(1);
        reminder.setIntervalMillis(60000);
        reminder.getNotification().setTitle("Reminder title");
        MoboConfigInstance.get().getGlobal().getUserMessagingConfig().setReminderConfig(reminder);
        new PreloadVpnServiceManager().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(400);
        assertEquals("Reminder title", posted.extras.getString(Notification.EXTRA_TITLE));
        MoboConfigInstance.get().getGlobal().getUserMessagingConfig().setReminderConfig(null);
    }

    @Test
    public void screenOffSlowsTheProxyHeartbeatThroughTheBus() {
        Application app = RuntimeEnvironment.getApplication();
        ProxyManager proxyManager = Robolectric.buildService(VpnProxyManager.class).create().get();
        ScreenReceiver screenReceiver = new ScreenReceiver(app, true);
        screenReceiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proxyManager.proxyController.enabled);
        assertEquals(HeartbeatService.screenOffInterval, proxyManager.proxyController.interval);

        screenReceiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HeartbeatService.screenOnInterval, proxyManager.proxyController.interval);
    }
}
