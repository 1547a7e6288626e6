/*
 * Base handler for permission results. It holds the permission name and request code stamped when
 * the request is made, and by default only logs a result against them.
 */
package app.permissions;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class PermissionHandler {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(PermissionHandler.class.getName());

    /**
     * Set by PermissionChecker.requestPermissions before registration; null until then.
     */
    public String permission;
    /**
     * Stays zero until a request stamps it.
     */
    public int requestCode;

    /**
     * Logs the stored and the reported values side by side so that subclasses calling super record
     * both.
     */
    public void handlePermissionResult(int requestCode, String permission, int result) {
        logger.warn(new StringBuilder()
                .append("requestedPermission=").append(this.permission)
                .append(" requestId=").append(this.requestCode)
                .append(" requestCode=").append(requestCode)
                .append(" permission=").append(permission)
                .append(" grantResult=").append(result)
                .toString());
    }
}
