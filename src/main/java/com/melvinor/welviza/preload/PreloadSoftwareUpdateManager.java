/*
 * Software-update receiver that points the base manager at PreloadSoftwareUpdateCheckIntentService
 * and adds a license pass to each SOFTWAREUPDATECHECK broadcast. The pass is throttled by
 * LicenseRefresher's static lastCheckTime. When it is due, it may start the ping-server service as
 * the tracked license expiry nears. Separately, while any licenses are queued for resubscription,
 * it scans the stored licenses and moves the static expiry earlier for unexpired level 200/300
 * licenses. It asks trafficStateProvider to redirect when ResubscribeTracker approves any expired
 * one.
 */
package com.melvinor.welviza.preload;

import android.content.Context;
import android.content.Intent;

import com.melvinor.welviza.preload.wifisecurity.PreloadValroVoPingServerIntentService;
import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;

import app.lifecycle.ServiceStarter;
import app.billing.LicenseRefresher;
import app.billing.ProductManager;
import app.billing.ResubscribeTracker;

import java.util.List;

import org.slf4j.Logger;

public class PreloadSoftwareUpdateManager extends SoftwareUpdateManager {

  @Override
  public Class<?> getServiceClass() {
    return PreloadSoftwareUpdateCheckIntentService.class;
  }

  @Override
  public boolean isValroVoEnabled() {
    return true;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The superclass handles every broadcast first; the extra license work follows only for the
    // update-check action.
    super.onReceive(context, intent);

    if ("com.velledex.cacheengine.SOFTWAREUPDATECHECK".equals(intent.getAction())) {

      ProductManager productManager = dcpPoller.getProductManager(ProductCategory.SECURE_WIFI);
      // A new refresher is built per broadcast, but the throttle time and expiry date it uses are
      // static, so they carry over between broadcasts.
      LicenseRefresher licenseRefresher =
          new LicenseRefresher(productManager, this.preferences, intentFactory);

      long currentTimeMillis = System.currentTimeMillis();
      // E.g. last check 1,000,000, now 1,600,000, minimum 300,000: interval 600,000 exceeds it and
      // the check runs; an interval exactly equal does not.
      long interval = currentTimeMillis - LicenseRefresher.lastCheckTime;
      Logger logger = LicenseRefresher.LOGGER;
      logger.debug("RefereshManager: valroVoLicenseCheckIfNeeded currTim: {}, interval: {}, minInterval: {}",
          currentTimeMillis, interval, licenseRefresher.minVerifyIntervalMillis);

      List<ProductLicense> licenses = null;
      if (interval > licenseRefresher.minVerifyIntervalMillis) {
        // The timestamp is updated before loading, so even a failed load uses up this interval.
        LicenseRefresher.lastCheckTime = currentTimeMillis;
        licenses = licenseRefresher.productManager.loadLicensesFromDatabase();
        if (licenses == null) {
          logger.warn("RefereshManager: No local licenses found!!");
          // Returning here also skips the resubscribe pass below.
          return;
        }
        long checkLicenseBeforeExpirationTimeInMillis = MoboConfigInstance.get().getGlobal()
            .getCheckLicenseBeforeExpirationTimeInMillis();
        long lastReached = licenseRefresher.prefs.getLong(MelvinorPreference.LAST_REACHED_LICENSES_SERVER);
        long expirationDate = LicenseRefresher.licenseExpirationDate;
        boolean startLicenseCheck;
        // -1 marks "no known expiry", and no license check starts then.
        if (expirationDate == -1L) {
          logger.debug("no expiration date available");
          startLicenseCheck = false;
        } else {
          // Check the license shortly before it expires, unless the server was reached recently enough.
          long checkTime = currentTimeMillis + checkLicenseBeforeExpirationTimeInMillis;
          logger.debug("currentTime + checkLicenseInterval > licenseExpirationDate? {}",
              checkTime >= expirationDate);
          long lastReachedCheckTime = lastReached + checkLicenseBeforeExpirationTimeInMillis;
          logger.debug("lastReached + checkLicenseInternval < licenseExpirationDate? {}",
              lastReachedCheckTime < LicenseRefresher.licenseExpirationDate);
          long currentExpirationDate = LicenseRefresher.licenseExpirationDate;
          // E.g. now 1000, lead 200, expiry 1150, lastReached 900: 1200 >= 1150 and 1100 < 1150,
          // so the check starts; lastReached 960 gives 1160 and skips it.
          if (checkTime >= currentExpirationDate && lastReachedCheckTime < currentExpirationDate) {
            logger.debug("starting intent service for license check");
            startLicenseCheck = true;
          } else {
            startLicenseCheck = false;
          }
        }
        if (startLicenseCheck) {
          logger.warn("RefereshManager: starting intent service for license check");
          ServiceStarter.startServiceSafely(context, new Intent(context, PreloadValroVoPingServerIntentService.class),
              notifier, securityHelper, false);
        }
      }

      // Runs on every update-check broadcast regardless of the throttle, reusing the list loaded
      // above when there is one.
      if (!licenseRefresher.prefs.getStringSet(MelvinorPreference.LICENSES_TO_RESUBSCRIBE).isEmpty()) {
        if (licenses == null) {
          licenses = licenseRefresher.productManager.loadLicensesFromDatabase();
        }
        if (licenses != null) {
          ResubscribeTracker resubscribeTracker = new ResubscribeTracker(licenseRefresher.prefs);
          boolean resubscribe = false;
          for (ProductLicense license : licenses) {
            // With iTunes billing, only iTunes-billed licenses are considered.
            if (licenseRefresher.usesItunesBilling && !license.getProductBillingMethod().equals(ProductBillingMethod.ITUNES)) {
              continue;
            }
            LicenseRefresher.LOGGER.debug("license expired? {}, expirationDate: {}", license.expired(),
                license.getLicenseExpirationDate());
            // Unexpired licenses are never resubscription candidates; they can only move the
            // static expiry date earlier.
            if (!license.expired()) {
              // Remember the earliest expiration date of level 200/300 licenses.
              if ((license.getLicenseLevel() == 200 || license.getLicenseLevel() == 300)
                  && license.getLicenseExpirationDate() < LicenseRefresher.licenseExpirationDate) {
                LicenseRefresher.licenseExpirationDate = license.getLicenseExpirationDate();
              }
              continue;
            }
            // Any single approved license is enough, yet the loop continues so every license can
            // still update the expiry date.
            if (resubscribeTracker.shouldResubscribe(license)) {
              resubscribe = true;
            }
          }
          if (resubscribe) {
            LicenseRefresher.LOGGER.warn("RefereshManager: starting intent service for resubscribe");
            // Called at most once per broadcast, after the whole list is scanned.
            this.trafficStateProvider.shouldRedirect(Constants.StateChangeReason.LICENSES_CHANGE);
          }
        }
      }
    }
  }
}
