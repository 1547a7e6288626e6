/*
 * On a result matching its stamped request, records whether the Wi-Fi scan permission was granted
 * and broadcasts command 16 with the outcome as 1 or 0.
 */
package app.permissions;

import app.account.match.AccountMatcher;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velledex.cacheengine.WifiScanResults;

public class WifiScanPermissionHandler extends PermissionHandler {
    public final Context context;

    public WifiScanPermissionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handlePermissionResult(int requestCode, String permission, int result) {
        super.handlePermissionResult(requestCode, permission, result);
        // Results for other request codes or names get only the base log line.
        if (requestCode == this.requestCode
                && permission.equals(this.permission)) {

            // Any result other than granted, including denied, counts as false.
            boolean permissionResult = result == PackageManager.PERMISSION_GRANTED;
            WifiScanResults.INSTANCE.setTryDangerousPermissionOperation(permissionResult);

            AccountMatcher.sendBroadcast(context, new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 16)
                    .putExtra("int", permissionResult ? 1 : 0));
        }
    }
}
