/*
 * Reacts to the outcome of a location permission request. For a grant that matches this handler's
 * stored request code and permission, a fine location grant clears a saved BSSID preference and
 * sends service command 509 when a BSSID was stored. A denial records a denied flag for that
 * permission and opens the app's system details settings screen. Any other result is only logged.
 */
package app.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.utilities.MelvinorPreference;

import app.preferences.PreferenceService;

public class LocationPermissionHandler extends PermissionHandler {
    public final Context context;
    public final PreferenceService settings;

    public LocationPermissionHandler(Context context, PreferenceService settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public void handlePermissionResult(int requestCode, String permission, int result) {
        // The base call writes the generic line with the stored and reported values first.
        super.handlePermissionResult(requestCode, permission, result);

        logger.warn("Localtion Permissions request result: permission request code: {}" +
                        " response: {}, requested: {}, result: {}",
                requestCode, permission, this.permission, result);

        // The request code and permission must both match what requestPermissions stamped on this
        // handler.
        if (requestCode == this.requestCode
                && permission.equals(this.permission)
                && result == PackageManager.PERMISSION_GRANTED) {
            // A matching coarse location grant passes this branch but triggers no further action.
            if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                String bssid = settings.getString(MelvinorPreference.BSSID);
                // The command is sent only when a BSSID was stored, and the preference is cleared
                // to null just before it.
                if (bssid != null) {
                    settings.putString(MelvinorPreference.BSSID, null);
                    ServiceManager.sendCommand(context, 509);
                }
            }
        }
        else if(result == PackageManager.PERMISSION_DENIED) {

            // Reached for any denial, even one whose request code or permission does not match,
            // because the match test belongs only to the first branch.
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Each location permission has its own denied flag; other permission names set no
                // flag but still open settings.
                settings.putBoolean(MelvinorPreference.FINE_LOCATION_PERMISSION_DENIED, true);
            } else if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                settings.putBoolean(MelvinorPreference.COARSE_LOCATION_PERMISSION_DENIED, true);
            }

            logger.warn("Location Permission request handler denied");
            final Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

            logger.warn("Location Permission request handler denied launching settings page");
            // The package URI points the app details screen at this app's own package.
            i.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(i);
        }

        else {
            logger.warn("Localtion Permissions request failed: permission request code: {}" +
                            " response: {}, requested: {}, result: {}",
                    requestCode, permission, this.permission, result);
        }
    }
}
