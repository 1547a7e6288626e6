package com.velledex.cacheengine.manager;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.network.LoopbackSetup;
import app.preferences.PreferenceService;
import standin.UpdateServerStandIn;

/**
 * J17: the update check asks the update server (the loopback stand-in) for the owner's latest
 * version; a newer one is recorded, its file downloaded and the update notification (id 4) posted.
 * The preload check (the manifest's PreloadSoftwareUpdateManager, on the update alarm's broadcast)
 * runs only with the config's jsonUrl and posts its notification (id 1).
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
            PreloadSoftwareUpdateCheckIntentService service =
                    Robolectric.buildIntentService(PreloadSoftwareUpdateCheckIntentService.class, started).create().get();
            server.publish(service.getOwnerGuid(), "99.0.0", service.appResources.getDescription(), new byte[] {1});

            service.onHandleIntent(started);

            assertEquals("99.0.0", preferences.getString(MelvinorPreference.LATEST_VERSION_AVAILABLE));
            assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
        } finally {
            server.close();
        }
    }
}
