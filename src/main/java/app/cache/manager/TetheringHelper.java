package app.cache.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.UserManager;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.util.ArrayList;

/**
 * Stops active tethering and sets the user restriction DISALLOW_CONFIG_TETHERING. The tethering
 * calls are the platform's hidden ConnectivityManager methods, reached by reflection; where they
 * are not there, nothing is stopped.
 */
public final class TetheringHelper {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(TetheringHelper.class.getSimpleName());

    private TetheringHelper() {
    }

    /** True when tethered interfaces were found and stopping them was requested. */
    public static boolean stopActiveTethering(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            String[] ifaces = (String[]) ConnectivityManager.class.getMethod("getTetheredIfaces").invoke(cm);
            if (ifaces == null || ifaces.length == 0) {
                return false;
            }
            // TETHERING_WIFI, TETHERING_USB, TETHERING_BLUETOOTH
            for (int type = 0; type <= 2; type++) {
                ConnectivityManager.class.getMethod("stopTethering", int.class).invoke(cm, type);
            }
            log.warn("Stopping active tethering on {} interface(s)", ifaces.length);
            return true;
        } catch (Exception e) {
            log.warn("Can't stop tethering: {}", e.toString());
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static void setUserRestriction(Context context, boolean disallow) {
        ((UserManager) context.getApplicationContext().getSystemService(Context.USER_SERVICE))
                .setUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING, disallow);
    }

    /**
     * Waits for the tethering stop, then sets the restriction and unregisters itself.
     */
    public static class TetherStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ConnectivityManager.EXTRA_ACTIVE_TETHER
            ArrayList<String> active = intent.getStringArrayListExtra("tetherArray");
            if (active != null && !active.isEmpty()) {
                return;
            }
            log.warn("Tethering stopped, setting DISALLOW_CONFIG_TETHERING");
            try {
                setUserRestriction(context, true);
            } catch (Exception e) {
                log.error("Error setting restriction DISALLOW_CONFIG_TETHERING", e);
            }
            try {
                context.getApplicationContext().unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
        }
    }
}
