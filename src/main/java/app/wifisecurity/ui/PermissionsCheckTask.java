/*
 * Runnable that looks up the read-phone-state permission name from PermissionsHelper, logs it, and
 * hands it to settings.doHandlePermissions. As a Runnable, the check can be posted or scheduled.
 */
package app.wifisecurity.ui;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.cacheengine.permissions.PermissionsHelper;

public class PermissionsCheckTask implements Runnable {
    public final ValroVoSettings settings;

    public PermissionsCheckTask (ValroVoSettings settings) {
        this.settings = settings;
    }

    @Override
    public void run() {
        final String permission = PermissionsHelper.getReadPhoneStatePermission();
        ValroVoSettings.logger.warn("doHandlePermissions: {}", permission);
        this.settings.doHandlePermissions(permission);
    }
}
