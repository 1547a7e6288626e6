package com.velledex.cacheengine.manager;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.ImplementationVersion;
import com.velledex.utilities.DottedVersion;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import androidx.core.app.NotificationCompat;

import app.lifecycle.ForegroundServiceHelper;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.PreferenceService;
import app.cache.config.ConnectionDetailsManager;
import app.cache.manager.PrivacyToggle;
import app.account.ServiceDescriptor;
import app.agent.AgentUtils;
import app.di.AppSubcomponent;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SoftwareUpdateCheckIntentService extends IntentService {

  public static final Logger logger = MoboLogger.INSTANCE
      .getLogger(SoftwareUpdateCheckIntentService.class.getSimpleName());

  @Inject public PreferenceService preferences;
  @Inject public ConnectionDetailsManager connectionInfo;
  @Inject public ServiceDescriptor appResources;
  @Inject public PrivacyToggle updateHelper;
  public final int maxNotificationShowTimes;
  public ForegroundServiceHelper lifecycleHelper;
  
  public SoftwareUpdateCheckIntentService() {
    // Used to name the worker thread, important only for debugging.
    super("SoftwareUpdateCheckIntentService");
    maxNotificationShowTimes =
        MoboConfigInstance.get().getGlobal().getUpdateNotificationMaxShowTimes();
  }

  public final boolean ensureUpdateDownloaded() {
    File updateApk = new File(getUpdateApkPath());
    if (!updateApk.exists()) {
      final String updateApkPath = getUpdateApkPath();
      try {
        String url = ImplementationVersion.INSTANCE.getUpgradeDownloadUrl(getOwnerGuid())
            + "/" + appResources.getDescription();
        int resultCode = AgentUtils.downloadToFile(url, updateApkPath);
        if (resultCode != 200) {
          logger.warn("SoftwareUpdate: Error downloading update, statusCode=" + resultCode);
          new File(updateApkPath).delete();
        } else {
          logger.warn("SoftwareUpdate: Downloaded update: " + updateApkPath);
        }
        return resultCode == 200;
      } catch (NotFoundException e) {
        logger.error("No upgrade URL configured");
        return false;
      }
    } else {
      return true;
    }
  }

  public final String getUpdateApkPath() {
    String dir = MoboPaths.USER_DIR.getValue();
    if (getExternalFilesDir(null) != null) {
      dir = getExternalFilesDir(null).getAbsolutePath() + File.separator;
    }
    return dir + appResources.getDescription();
  }

  public String getOwnerGuid() {
    String ownerGuid = preferences.getString(MelvinorPreference.MMC_OWNER_GUID);
    if (ownerGuid == null || ownerGuid.length() == 0) {
      logger.error("No MCOG found - Using Melvinor default owner guid.");
      ownerGuid = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
    }
    return ownerGuid;
  }

  public Notification buildUpdateNotification() {

    // the pending intent for when the notification is tapped
    final Intent invokeUpdate = new Intent("com.velledex.cacheengine.SOFTWAREUPDATEINVOKE").setPackage(getPackageName());
    final PendingIntent pendingIntent
            = app.account.match.AccountMatcher.getBroadcastPendingIntent(this, 500, invokeUpdate, 0);

    // the pending intent for when the notification is dismissed
    final Intent dismissNotification = new Intent("com.velledex.cacheengine.DISMISS_UPGRADE_NOTIFICATION_INTENT").setPackage(getPackageName());

    final PendingIntent deleteIntent
            = app.account.match.AccountMatcher.getBroadcastPendingIntent(this, 232, dismissNotification, 0);

    NotificationCompat.Builder notificationBuilder = NotificationOverlayManager.createDefaultChannel(this);
    notificationBuilder.setContentTitle("Update is available for " + appResources.getName());
    notificationBuilder.setContentText("Press here to apply it.");
    notificationBuilder.setSmallIcon(appResources.getMinThreads());
    notificationBuilder.setContentIntent(pendingIntent);
    notificationBuilder.setDeleteIntent(deleteIntent);
    notificationBuilder.setColor(Color.BLACK);
    Notification notification = notificationBuilder.build();
    notification.flags = Notification.FLAG_AUTO_CANCEL;
    return notification;
  }

  public boolean launchUpdateInstaller() {
    if (ensureUpdateDownloaded()) {
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(new File(getUpdateApkPath())), "application/vnd.android.package-archive")
              .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
    }
    return true;
  }
  
  public boolean shouldShowUpdateNotification() {
    int numTimesShown =
        preferences.getInt(MelvinorPreference.UPDATE_NOTIFICATION_DISMISS_TIMES);
    if (numTimesShown < maxNotificationShowTimes) {
      if (numTimesShown > 0) {
        long lastNotificationDisplayedTs = preferences.getLong(MelvinorPreference.LAST_UPDATE_NOTIFICATION_SHOWN_TIME);
        long intervalMillis =
            preferences.getLong(MelvinorPreference.UPDATE_NOTIFICATION_INTERVAL_TIME_MILLIS);
        return !(intervalMillis > 0
            && (System.currentTimeMillis() - lastNotificationDisplayedTs) <= intervalMillis);
      } else {
        return true;
      }
    } else {
      logger.warn("SoftwareUpdate: notification already shown " + numTimesShown
              + ", for version: "
              + preferences.getString(MelvinorPreference.LATEST_VERSION_AVAILABLE));
    }
    return false;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    lifecycleHelper = new ForegroundServiceHelper(this);
    lifecycleHelper.startForegroundWithoutIntent();
    ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent()).injectSoftwareUpdateCheckIntentService(this);
  }

  @Override
  public void onDestroy() {
    lifecycleHelper.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onHandleIntent(Intent intent) {
    logger.warn("SoftwareUpdate: launching SoftwareUpdateCheckIntentService");
    lifecycleHelper.handleIntent(intent);
    
    // Check if starting this intent invoked from the Melvinor notification
    final boolean update =
        intent.getBooleanExtra("com.velledex.cacheengine.SOFTWAREUPDATEINVOKE", false);
    if (update) {
      logger.warn("SoftwareUpdate: invokeUpdater");
      launchUpdateInstaller();
      return;
    } else {
      if (MoboConfigInstance.get().getGlobal().isSoftwareUpdateWifiOnly()) {
        ConnectionType ct = connectionInfo.currentType;
        if (ct != ConnectionType.WIFI) {
          logger.warn("SoftwareUpdate: Skipping software update check, ConnectionType=" + ct);
          return;
        }
      }
      boolean newerVersionAvailable = false;
      try {
        String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        logger.warn("SoftwareUpdate: Current version:" + version);

        DottedVersion latest =
            ImplementationVersion.INSTANCE.getLatest(getOwnerGuid(), preferences);
        logger.warn("SoftwareUpdate: Current version=" + version + " MMC Vesion: " + latest);
        DottedVersion myVersion = new DottedVersion(version);

        if (latest.isNewer(myVersion)) {
          logger.warn("SoftwareUpdate: Newer version available, Current version=" + version
              + " MMC Vesion: " + latest);
          DottedVersion savedLatest = new DottedVersion(
              preferences.getString(MelvinorPreference.LATEST_VERSION_AVAILABLE));
          if (latest.isNewer(savedLatest)) {
            preferences.putInt(
                MelvinorPreference.UPDATE_NOTIFICATION_DISMISS_TIMES, 0);
            preferences.putLong(MelvinorPreference.LAST_UPDATE_NOTIFICATION_SHOWN_TIME, 0);
            preferences.putString(MelvinorPreference.LATEST_VERSION_AVAILABLE,
                latest.toString());
            new File(getUpdateApkPath()).delete();
          }
          newerVersionAvailable = true;
        } else {
          // Check if we need to clean up previously downloaded apk files
          File updateFile = new File(getUpdateApkPath());
          if (updateFile.exists()) {
            logger.warn("SoftwareUpdate: Cleaning up downloaded apk: " + updateFile.getAbsolutePath());
            updateFile.delete();
          }
        }
      } catch (Throwable t) {
        // ignore
      }
      if (newerVersionAvailable && preferences.hasPreference(MelvinorPreference.ENABLED)) {
        if (preferences.getBoolean(MelvinorPreference.AUTOUPDATE_ENABLED)) {
          logger.warn("SoftwareUpdate: about to invoke updater");
          if (!launchUpdateInstaller()) {
            logger.error("SoftwareUpdate: Could not launch update");
          }
        } else {
          showUpdateNotificationIfNeeded();
        }
      }
    } 
  }

  public void postNotification(int id, Notification notification) {
    NotificationManager notificationMgr =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (notificationMgr == null) {
      logger.warn("SoftwareUpdate: NotificationManager is NULL");
    } else {
      preferences.putLong(MelvinorPreference.LAST_UPDATE_NOTIFICATION_SHOWN_TIME,
          System.currentTimeMillis());
      notificationMgr.notify(id, notification);
    }
  }
  
  @SuppressLint("NewApi")
  public void showUpdateNotificationIfNeeded() {
    if (shouldShowUpdateNotification()) {
      if (ensureUpdateDownloaded()) {
        Notification notification = buildUpdateNotification();
        postNotification(4, notification);
      }
    }
  }
}
