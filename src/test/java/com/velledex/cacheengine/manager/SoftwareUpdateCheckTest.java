package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.melvinor.welviza.preload.PreloadSoftwareUpdateCheckIntentService;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import app.network.LoopbackSetup;
import app.preferences.PreferenceService;
import standin.UpdateServerStandIn;

/**
 * The update check asks the update server (the loopback stand-in) for the owner's latest
 * version; a newer one is recorded, its file downloaded and the update notification (id 4) posted.
 * The preload check (the manifest's PreloadSoftwareUpdateManager, on the update alarm's broadcast)
 * runs only with the config's jsonUrl and notifies (id 4) of a newer version only; the notification
 * stays after the service ends.
 * Waits for the inject declaration of SoftwareUpdateCheckIntentService and the graph.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateCheckTest {

    @Test
    public void newerVersionIsRecordedDownloadedAndNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        UpdateServerStandIn server = new UpdateServerStandIn(0);
        try {
            SoftwareUpdateCheckIntentService service =
                    Robolectric.buildIntentService(SoftwareUpdateCheckIntentService.class).create().get();
            server.publish(service.getOwnerGuid(), "99.0.0", service.appResources.getDescription(), new byte[] {1, 2, 3});
            GlobalConfig global = MoboConfigInstance.get().getGlobal();
            global.setUpgradeDownloadUrl(server.baseUrl());
            global.setSoftwareUpdateWifiOnly(false);
            service.preferences.putString(MelvinorPreference.DOWNLOAD_URL, server.baseUrl());
            service.preferences.putBoolean(MelvinorPreference.ENABLED, true);
            service.preferences.putBoolean(MelvinorPreference.AUTOUPDATE_ENABLED, false);

            service.onHandleIntent(new Intent("com.velledex.cacheengine.SOFTWAREUPDATECHECK"));

            assertEquals("99.0.0", service.preferences.getString(MelvinorPreference.LATEST_VERSION_AVAILABLE));
            assertTrue(new File(service.getUpdateApkPath()).isFile());
            assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4));

            // a newer release replaces the file downloaded for the older one
            server.publish(service.getOwnerGuid(), "99.1.0", service.appResources.getDescription(), new byte[] {4});
            service.onHandleIntent(new Intent("com.velledex.cacheengine.SOFTWAREUPDATECHECK"));
            assertEquals("99.1.0", service.preferences.getString(MelvinorPreference.LATEST_VERSION_AVAILABLE));
            assertArrayEquals(new byte[] {4}, Files.readAllBytes(new File(service.getUpdateApkPath()).toPath()));
        } finally {
            server.close();
        }
    }

    @Test
    public void preloadCheckAsksTheUpdateServerAndNotifies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        UpdateServerStandIn server = new UpdateServerStandIn(0);
        try {
            PreferenceService preferences = LoopbackSetup.preferences();
            preferences.putString(MelvinorPreference.DOWNLOAD_URL, server.baseUrl());
            preferences.putBoolean(MelvinorPreference.ENABLED, true);
            // the Secure Wi-Fi switch is on: the preload check notifies only then
            preferences.putBoolean(MelvinorPreference.WIFI_PRIVACY, true);
            // the update alarm's broadcast: the first schedules the periodic check, the next one is due
            Intent check = new Intent("com.velledex.cacheengine.SOFTWAREUPDATECHECK").setPackage(app.getPackageName());
            app.sendBroadcast(check);
            shadowOf(Looper.getMainLooper()).idle();
            app.sendBroadcast(check);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            do {
                started = shadowOf(app).getNextStartedService();
            } while (!started.getComponent().getClassName().equals(PreloadSoftwareUpdateCheckIntentService.class.getName()));
            ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

            checkUntilServiceEnds(started, server, "0.9.0");
            checkUntilServiceEnds(started, server, "1.0.0");
            assertEquals(0, notifications.size());

            checkUntilServiceEnds(started, server, "99.0.0");
            assertEquals("99.0.0", preferences.getString(MelvinorPreference.LATEST_VERSION_AVAILABLE));
            assertEquals("Update is available for ValroVo", shadowOf(notifications.getNotification(4)).getContentTitle());
        } finally {
            server.close();
        }
    }

    /** The preload check service started by the alarm, with the server at version latest, run and destroyed. */
    private static void checkUntilServiceEnds(Intent started, UpdateServerStandIn server, String latest) {
        IntentServiceController<PreloadSoftwareUpdateCheckIntentService> controller =
                Robolectric.buildIntentService(PreloadSoftwareUpdateCheckIntentService.class, started).create();
        PreloadSoftwareUpdateCheckIntentService service = controller.get();
        server.publish(service.getOwnerGuid(), latest, service.appResources.getDescription(), new byte[] {1});
        service.onHandleIntent(started);
        controller.destroy();
    }
}
