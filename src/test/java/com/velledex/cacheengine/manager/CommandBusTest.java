package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.melvinor.welviza.preload.PreloadVpnServiceManager;
import com.velledex.util.StartServiceJob;
import com.velledex.utilities.MelvinorPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J16: the command bus. An ACTION_COMMAND broadcast reaches the manifest receiver
 * (PreloadVpnServiceManager), which hands what it does not handle itself to
 * ServiceManagerIntentService; the command then reaches the manager state (ClientControl). On boot
 * the receiver schedules the start job once the app is enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandBusTest {

    @Test
    public void captivePortalCommandReachesTheManagerStateThroughTheIntentService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent command = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 118);
        new PreloadVpnServiceManager().onReceive(app, command);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceManagerIntentService.class.getName(), started.getComponent().getClassName());
        ServiceManagerIntentService service =
                Robolectric.buildIntentService(ServiceManagerIntentService.class, started).create().get();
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
}
