/*
 * Sends a permission-needed broadcast at most once per distinct permission string for each
 * instance. A synchronized set add decides whether this is the first request. If it is, one Intent
 * carrying notification_reason 2 and the permission is sent once for each action the registry
 * returns.
 */
package app.cache.manager;

import android.content.Context;
import android.content.Intent;

import com.velledex.utilities.logging.MoboLogger;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Broadcasts the permission needed notification.
 */
public class PermissionNeededBroadcaster implements PermissionListener {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PermissionNeededBroadcaster.class.getSimpleName());
    public final Context context;
    public final EventNotificationRegistry actionProvider;
    /**
     * Entries are only ever added here, so a permission that was notified once stays suppressed
     * for the life of this object.
     */
    public Set<String> notifiedPermissions = new HashSet<>();
    /**
     * Guards only the set update. The broadcasts run outside the lock, so concurrent calls for
     * different permissions do not wait on each other's sends.
     */
    public Object lock = new Object();

    public PermissionNeededBroadcaster(Context context, EventNotificationRegistry actionProvider) {
        this.context = context;
        this.actionProvider = actionProvider;
    }

    @Override
    public void onPermissionNeeded(String permission) {
        boolean notificationSent;
        synchronized (lock) {
            // Set.add returns false for a permission already present, so repeated calls send
            // nothing and log "notification sent=false".
            notificationSent = notifiedPermissions.add(permission);
        }

        if (notificationSent) {
            // A single Intent is reused, with its action replaced before each send and its extras
            // kept the same.
            Intent intent = new Intent();
            intent.putExtra("notification_reason", 2).
                    putExtra("permission", permission);
            // If the registry returns no actions, nothing is broadcast, but the permission is
            // still marked as notified and will not be retried.
            Iterable<String> actions = actionProvider.getActions();
            for (String action : actions) {
                intent.setAction(action);
                context.sendBroadcast(intent);
            }
        }
        if (LOG.isDebugEnabled()) LOG.debug("notifyPermissionNeeded: permission=" + permission
                + " notification sent=" + notificationSent);
    }

}
