package app.wifi.vpn.prompt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.velledex.common.config.ActivationEmailConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.lifecycle.NotificationOverlayManager;
import app.preferences.PreferenceService;

/**
 * Sends the activation email that registers this install: the configured recipients, subject and
 * body (templates resolved) with the AOID the home screen waited for, through the user's mail app.
 * ACTIVATION_EMAIL_SENT is set once a mail app was opened, so it is tried only once.
 */
public class ActivationEmailHelper {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ActivationEmailHelper.class.getSimpleName());
    public final PreferenceService preferences;
    public final Activity activity;

    public ActivationEmailHelper(PreferenceService preferences, Activity activity) {
        this.preferences = preferences;
        this.activity = activity;
    }

    public void sendActivationEmail() {
        ActivationEmailConfig config = MoboConfigInstance.get().getGlobal().getActivationEmailConfig();
        String body = NotificationOverlayManager.resolveTemplate(config.getBody(), activity, preferences);
        Intent email = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, config.getRecipients())
                .putExtra(Intent.EXTRA_CC, config.getCcs())
                .putExtra(Intent.EXTRA_BCC, config.getBccs())
                .putExtra(Intent.EXTRA_SUBJECT, NotificationOverlayManager.resolveTemplate(config.getSubject(), activity, preferences))
                .putExtra(Intent.EXTRA_TEXT, (body == null ? "" : body + "\n\n") + "AOID: " + preferences.getLong(MelvinorPreference.AOID));
        try {
            activity.startActivity(Intent.createChooser(email, null));
            preferences.putBoolean(MelvinorPreference.ACTIVATION_EMAIL_SENT, true);
        } catch (ActivityNotFoundException e) {
            LOG.warn("No mail app for the activation email", e);
        }
    }
}
