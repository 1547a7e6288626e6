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
 * J16 boot: waits for the MelvinorPreference order (SHUTDOWN_TIMES default resolves to a String, so
 * BaseClientController.disconnect -> ShutdownTimeHistory throws on boot).
 */
@RunWith(RobolectricTestRunner.class)
public class CommandBusTest {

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
