/*
 * Handles the POST_NOTIFICATIONS prompt and picks the phone-state permission name.
 * promptPostNotificationPermission requests POST_NOTIFICATIONS with request code 118 on API 33 and
 * above, until the POST_NOTIFICATION_PERM_PROMPTED preference is set. PermissionsBaseActivity
 * receives the result for code 118 and sets that preference, so later calls return false. init
 * must be called before a result arrives, because the callback writes through sharedPrefs.
 * getReadPhoneStatePermission picks the permission string by API level.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.preferences.Assertions;
import app.preferences.PreferenceService;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.util.text.TextBuilders;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;

public class PermissionsHelper {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(PermissionsHelper.class.getName());

    public static class PermissionsBaseActivity extends AppCompatActivity
            implements ActivityCompat.OnRequestPermissionsResultCallback {
        /**
         * Null until init is called.
         */
        private PreferenceService sharedPrefs;

        public void init(PreferenceService sharedPrefs) {
            // init fails its assertion on a null PreferenceService.
            Assertions.checkCondition(sharedPrefs != null);
            this.sharedPrefs = sharedPrefs;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String[] permissions,
                                               int[] grantResults) {
            // Must match the code used in promptPostNotificationPermission, where it is also
            // declared locally as 118.
            final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 118;
            if (requestCode != POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE) {
                // Any other request code is reported as an assertion failure with the code and
                // permissions in the message.
                Assertions.checkConditionWithMessage(false,
                   TextBuilders.newStringBuilderWithInt("Unknown/unexpected permission result: requestCode=",
                    requestCode, " permissions=").append(Arrays.toString(permissions)).toString());
            } else {
            // Debug-only check that the device is on API 33 or above and that POST_NOTIFICATIONS
            // is among the returned permissions.
            if (Assertions.DEBUG) {
                Assertions.checkCondition(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    new ArrayList<String>(Arrays.asList(permissions)).contains(Manifest.permission.POST_NOTIFICATIONS));
            }
            if (grantResults.length > 0) {
                // The flag is set for a grant or a denial alike, so the user is asked once; only
                // grantResults[0] is logged.
                sharedPrefs.putBoolean(MelvinorPreference.POST_NOTIFICATION_PERM_PROMPTED, true);
                        logger.warn("POST NOTIFICATION permission: {}",
                            grantResults[0] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied");
                } else {
                    // an interrupted request delivers empty results
                    Assertions.checkCondition(false);
                }
            }
        }
    }

    /**
     * @return true if permission prompt done.
     */
    public static boolean promptPostNotificationPermission(Activity host, PreferenceService sharedPrefs) {
        // Example: on API 32 this is false whatever the preference says; on API 33 with the flag
        // unset it is true.
        final boolean needsPrompt =
            // available since API 33/Tiramisu
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                // permission not prompted
                !sharedPrefs.getBoolean(MelvinorPreference.POST_NOTIFICATION_PERM_PROMPTED);
        if (needsPrompt) {
            logger.warn("prompt for post notification permission");
            final int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 118;
            // The result is delivered to host's onRequestPermissionsResult;
            // PermissionsBaseActivity handles code 118.
            ActivityCompat.requestPermissions(host, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                               POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE);
        }
        // True means a request was sent, not that it was granted; the flag is set only in the
        // result callback, so two calls before a result both send a request.
        return needsPrompt;
    }

    public static String getReadPhoneStatePermission() {
        // READ_PHONE_NUMBERS is used instead of READ_PHONE_STATE from API 30 (R) on
        String statePerm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
            Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;
        return statePerm;
    }
}
