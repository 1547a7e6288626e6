package app.di;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Stops the proxy service when its user is switched to the background.
 */
public class UserBackgroundReceiver extends BroadcastReceiver {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(UserBackgroundReceiver.class.getSimpleName());

    public final Service service;

    public UserBackgroundReceiver(Service service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_BACKGROUND.equals(intent.getAction())) {
            LOG.warn("User switched to the background, stopping the service");
            service.stopSelf();
        }
    }
}
