/*
 * Logs a permission result, wraps it in a PermissionResult, and hands that to the callback
 * supplied at construction.
 */
package app.permissions;

import app.preferences.Callback;

/**
 * Passes the result of a permission request to a caller provided callback.
 */
public class CallbackPermissionHandler extends PermissionHandler {
    public final PermissionCallback callback;

    public CallbackPermissionHandler(PermissionCallback callback) {
        this.callback = callback;
    }

    /**
     * Does not call the base method, so only this shorter log line is written, not the stored
     * permission and request code.
     */
    @Override
    public void handlePermissionResult(int requestCode, String permission, int result) {
        logger.warn("PERM: RequestPermission: {} result{}", permission, result);
        // A null callback is accepted; the result is then only logged.
        if (callback != null) {
            PermissionResult permissionResult = new PermissionResult(permission, result);
            callback.callback(permissionResult);
        }
    }

    /**
     * The result of the permission operation.
     */
    public static class PermissionResult {
        public final int resultCode;

        /**
         * The permission name is accepted but not kept; only the result code is stored.
         */
        public PermissionResult(String permission, int resultCode) {
            this.resultCode = resultCode;
        }
    }

    /**
     * Empty base class so that callers can supply a callback already typed to PermissionResult.
     */
    public static abstract class PermissionCallback implements Callback<PermissionResult> {

    }

}
