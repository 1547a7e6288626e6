/*
 * Maps a permission or API name to a handler. Wi-Fi scan results get a WifiScanPermissionHandler,
 * the two telephony names get a base handler that only logs, and fine or coarse location get a
 * LocationPermissionHandler. Any other name yields null.
 */
package app.permissions;

import android.Manifest;
import android.content.Context;

import app.preferences.PreferenceService;

/**
 * Supports creating an instance of {@link PermissionHandler} based on the provided permission
 * constant name
 */
public class PermissionHandlerFactory {
    public PermissionHandlerFactory() {
    }

    /**
     * Callers must handle a null return. The context goes to the Wi-Fi and location handlers,
     * settings only to the location handlers.
     */
    public PermissionHandler createHandler(Context context, PreferenceService settings, String permission) {
        PermissionHandler permissionHandler = null;
        // Calling equals on the constant keeps a null permission from throwing; null falls through
        // to the null return.
        if ("android.net.wifi.WifiManager.getScanResults".equals(permission)) {
            permissionHandler = new WifiScanPermissionHandler(context);
        } else if ("android.telephony.TelephonyManager.getDeviceId".equals(permission)) {
            permissionHandler = new PermissionHandler();
        } else if ("android.telephony.TelephonyManager.getLine1Number".equals(permission)) {
            permissionHandler = new PermissionHandler();
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            permissionHandler = new LocationPermissionHandler(context, settings);
        } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            permissionHandler = new LocationPermissionHandler(context, settings);
        }
        return permissionHandler;
    }
}
