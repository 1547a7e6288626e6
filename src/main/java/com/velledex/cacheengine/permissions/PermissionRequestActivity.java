/*
 * Requests the runtime permissions named in the launching intent and passes each result to the
 * handlers registered under the intent's requestId. onCreate reads the "permission" array and
 * "requestId" extras and takes that id's handler list out of
 * RequestPermissionResultHandlerRegistry. onResume checks each permission and either shows a
 * rationale dialog from the config or calls ActivityCompat.requestPermissions directly.
 * onRequestPermissionsResult writes "prompted" flags to PreferenceService and calls the matching
 * handler for each permission. It then relaunches the app's launch activity in a cleared task and
 * finishes.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.R;
import app.di.AppSubcomponent;
import app.di.WifiUtils;
import app.permissions.PermissionHandler;
import app.preferences.PreferenceService;
import app.util.text.TextBuilders;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.PermissionRequestDialogConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class PermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final Logger logger =
        MoboLogger.INSTANCE.getLogger(PermissionRequestActivity.class.getSimpleName());
    /**
     * Filled in onCreate from the registry; it stays null when there is no intent or no handlers
     * were registered for requestId.
     */
    public List<PermissionHandler> handlers;
    public String[] requestedPermissions;
    /**
     * Defaults to 0 when the intent has no "requestId" extra; results carrying any other code are
     * ignored.
     */
    public int requestId;
    @Inject public PreferenceService sharedPrefs;

    /**
     * Linear, case-insensitive search on the handler's permission field, where the first match
     * wins; null handlers and no match both throw NotFoundException, which the result callback
     * catches and logs.
     */
    public final PermissionHandler findHandler(String perm) throws NotFoundException {
        if (handlers != null) {
            for (PermissionHandler handler : handlers) {
                if (perm.equalsIgnoreCase(handler.permission)) {
                    return handler;
                }
            }
        }
        throw new NotFoundException(TextBuilders.concatTwo("Didn't find handler for ", perm));
    }
    
    public int getLayoutResId() {
        return R.layout.permission_request_dialog;
    }

    /**
     * True when fine location is requested but is not yet usable.
     */
    public boolean isLocationSettingsNeeded(String permission) {
        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))  {
            // Fine location counts as needing settings whenever WifiUtils.hasWifiPermissions is
            // false, even if the permission itself is granted; every other permission returns
            // false.
            return !WifiUtils.hasWifiPermissions(this);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext())
                .getComponent()).injectPermissionRequestActivity(this);

        final Intent intent = getIntent();
        if (intent != null) {
            requestedPermissions = intent.getStringArrayExtra("permission");
            requestId = intent.getIntExtra("requestId", 0);
            logger.warn(TextBuilders.newStringBuilder("onCreate: permission: ").
                            append(Arrays.toString(requestedPermissions)).append(" requestId=").
                            append(requestId).toString());
            // removeHandlers deletes the registry entry, so this activity owns the list; a second
            // launch with the same requestId gets null.
            handlers = RequestPermissionResultHandlerRegistry.INSTANCE.removeHandlers(requestId);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestId,
                                           String[] permissions,
                                           int[] grantResults) {
        logger.warn("onRequestPermissionsResult: requestCode={}, permissions={}, grantResults={}",
                 requestId, Arrays.toString(permissions), Arrays.toString(grantResults));
        // Results are processed only for this activity's own request code and only when both
        // arrays are non-empty; otherwise the activity stays open.
        if (requestId == this.requestId && permissions != null && permissions.length > 0 &&
            grantResults != null && grantResults.length > 0) {
            for (int i = 0; i < permissions.length; ++i) {
                // grantResults is read at the same index as permissions, one result per requested
                // permission.
                int result = grantResults[i];
                String perm = permissions[i];

                logger.debug("onRequestPermissionsResult: perm={}, result={}", perm, result);
                if (perm.equals(Manifest.permission.READ_PHONE_STATE)) {
                    // Written for READ_PHONE_STATE whether it was granted or denied.
                    sharedPrefs.putBoolean(MelvinorPreference.
                                   USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM, true);
                    logger.debug("onRequestPermissionsResult: set USER_HAS_BEEN_PROMPTED_FOR_" +
                                 "READ_PHONE_STATE_PERM");
                }

                // Worked case: fine location is denied, shouldShow is true and the Wi-Fi
                // permissions are missing, so isLocationSettingsNeeded is true; the condition
                // becomes false and ACCESS_FINE_LOCATION_PROMPTED is not written.
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
                // a denial still awaiting the location settings is not recorded as prompted
                if (result == PackageManager.PERMISSION_DENIED
                    && (!shouldShow || !isLocationSettingsNeeded(perm))) {
                    // Only these three permissions have a "prompted" flag; any other denied
                    // permission writes nothing here but still reaches its handler below.
                    if (perm.equals(Manifest.permission.READ_PHONE_STATE))
                        sharedPrefs.putBoolean(MelvinorPreference.READ_PHONE_STATE_PROMPTED, true);
                    else if (perm.equals(Manifest.permission.ACCESS_FINE_LOCATION))
                        sharedPrefs.putBoolean(MelvinorPreference.ACCESS_FINE_LOCATION_PROMPTED, true);
                    else if (perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                        sharedPrefs.putBoolean(MelvinorPreference.ACCESS_COARSE_LOCATION_PROMPTED, true);
                }

                try {
                    // Every permission is passed to its handler, whether it was granted or denied.
                    findHandler(perm).handlePermissionResult(requestId, perm, result);
                } catch (NotFoundException e) {
                    logger.error("RequestPermissionResultHandler not found for requestId={}", requestId);
                }
            }
            // refresh the main activity
            Intent main = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // getLaunchIntentForPackage can return null; with NEW_TASK, CLEAR_TOP and CLEAR_TASK,
            // the existing task is cleared and the launch activity starts fresh with the new
            // permission state.
            if (main != null) {
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                              Intent.FLAG_ACTIVITY_CLEAR_TOP |
                              Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(main);
            }
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null when the intent had no "permission" extra, in which case nothing is requested.
        if (requestedPermissions != null) {
            for (String perm : requestedPermissions) {
                if (perm != null) {
                    int res = ContextCompat.checkSelfPermission(getApplicationContext(), perm);
                    // A permission is requested again when it is not granted, or, for fine
                    // location, when the Wi-Fi permission check fails even though it is granted.
                    if (res != PackageManager.PERMISSION_GRANTED || isLocationSettingsNeeded(perm)) {
                        PermissionRequestDialogConfig config =
                            MoboConfigInstance.get().getGlobal().getPermissionRequestDialogConfig(perm);
                        // The rationale dialog appears only when the system says a rationale
                        // should be shown and the config has a dialog for this permission;
                        // otherwise the request goes out at once.
                        boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
                        if (show && config != null) {
                            AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle(config.getPermissionRequestDialogTitle())
                                .setMessage(config.getPermissionRequestDialogRationale())
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            logger.warn("Calling ActivityCompat.requestPermissions: {}",
                                                        Arrays.toString(requestedPermissions));
                                            // The whole requestedPermissions array is requested
                                            // under requestId, not just perm, so the callback gets
                                            // results for every requested permission.
                                            ActivityCompat.requestPermissions(PermissionRequestActivity.this,
                                                     requestedPermissions, requestId);
                                        }
                                    }
                                )
                                .create();
                            dialog.show();
                        }
                        else {
                            logger.warn("Calling ActivityCompat.requestPermissions: {}",
                                        Arrays.toString(requestedPermissions));
                            // Same request as the dialog's OK button, made without the rationale
                            // step.
                            ActivityCompat.requestPermissions(this, requestedPermissions, requestId);
                        }
                    }
                }
            }
        }
    }
}
