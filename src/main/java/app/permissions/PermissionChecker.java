/*
 * Checks and requests Android runtime permissions. isPermissionGranted counts fine location on API
 * levels above 28 as granted only when background location is granted too. requestPermissions
 * takes a map from permission names to handlers and skips names the registry already reports a
 * handler for. It stamps each remaining handler with its name and a single shared request id,
 * registers it, and launches one permission request activity that carries all those names. When
 * every name is skipped, no activity starts and the registry's handlers are logged.
 */
package app.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.permissions.PermissionRequestIdGenerator;
import com.velledex.cacheengine.permissions.RequestPermissionResultHandlerRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Supports checking for currently granted permissions and launching the permission request
 * activity for permissions that have no registered handler yet.
 */
public class PermissionChecker extends ContextHolder {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(PermissionChecker.class.getName());

    public PermissionChecker(Context context) {
        super(context);
    }

    public boolean isPermissionGranted(String requestedPermission) {
        // Above P means API 29 and later, where background location is a separate permission.
        boolean gt_28 = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;

        // Both checks must pass, so fine location alone reports false on those versions.
        if (requestedPermission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && gt_28) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        } else {
            // Every other permission, and fine location on API 28 and below, is checked directly.
            return ContextCompat.checkSelfPermission(context, requestedPermission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void requestPermissions(RequestPermissionResultHandlerRegistry resultHandlerRegistry,
                                   Map<String, PermissionHandler> permissionHandlers) {
        List<String> permissions = new ArrayList<>();
        Intent intent = null;
        int requestId = 0;
        // Entries are visited in the given map's iteration order, which also sets the order of
        // names in the request.
        for (Map.Entry<String, PermissionHandler> permission : permissionHandlers.entrySet()) {

            logger.warn("Prompting for permission={}", permission.getKey());

            // Names the registry already knows are neither stamped, registered nor prompted in
            // this call.
            if (!resultHandlerRegistry.handlerExists(permission.getKey())) {
                // The intent and request id are created once, for the first unhandled name, so
                // every handler registered in one call shares the same id.
                if (intent == null) {
                    intent = new Intent(context, CacheUtilities.getPermissionRequestActivityClass())
                            .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    requestId = PermissionRequestIdGenerator.INSTANCE.getNextId();
                }

                // The handler is stamped before registration so its later match tests compare
                // against these values.
                permission.getValue().permission = permission.getKey();
                permission.getValue().requestCode = requestId;

                resultHandlerRegistry.addHandler(requestId, permission.getValue());

                String permissionName = permission.getKey();

                // On Q and later, with the config prompt flag set, background location is
                // requested just ahead of fine location; it gets no handler of its own.
                if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation()
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    }
                }

                // For example, an unregistered fine location on Q with the flag set yields the
                // list [background location, fine location].
                permissions.add(permissionName);
            }
        }

        // The intent is non-null exactly when at least one name was added, so the activity never
        // starts with an empty list.
        if (intent != null) {
            // The extras "permission" and "requestId" carry the name array and the shared id to
            // the request activity.
            intent.putExtra("permission", permissions.toArray(new String[] {}));
            intent.putExtra("requestId", requestId);
            context.startActivity(intent);
        } else {
            logger.warn("PERM: target is null handlers: {}");
            // Lists the stored permission of every handler, for each key in the registry's map.
            for (Map.Entry<Integer, List<PermissionHandler>> permission : resultHandlerRegistry.getAllHandlers().entrySet()) {
                for (PermissionHandler ph : permission.getValue()) {
                    logger.warn("PERM: handler: {}", ph.permission);
                }
            }
        }
    }
}
