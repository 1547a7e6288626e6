/*
 * Tracks whether the screen is on in a process-wide flag, and acts on each real change. On a
 * change it broadcasts a numbered command to the package and stops or restarts
 * activity-recognition updates through the injected scheduler. After every broadcast it posts the
 * flag on the event bus. The public constructor seeds the flag and starts updates when the screen
 * starts on. The nested receiver gets those activity updates and, when the display preference is
 * set, reports FAST or SLOW from the vehicle and bicycle confidences.
 */
package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.activity.ActivityUpdateManager;
import app.agent.ResponseListener;
import app.di.AppSubcomponent;
import app.cache.manager.VpnServiceCallbacks;
import app.preferences.BooleanFlag;
import app.preferences.PreferenceService;
import app.util.text.TextBuilders;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * A receiver for broadcasts which are sent when the screen of the device turns off or on, which
 * disables and enables the background activity detection accordingly.
 */
public class ScreenReceiver extends BroadcastReceiver {
    /**
     * Static, so every instance and the constructor share one view of the screen state; the
     * transition checks in onReceive compare against it.
     */
    public static boolean screenOn = true;
    /**
     * One shared instance goes to both requestUpdates and removeUpdates, so screen-off removes the
     * same registration that screen-on requested.
     */
    public static BroadcastReceiver activityReceiver = new ActivityRecognitionReceiver();
    public static final Logger log = MoboLogger.INSTANCE.getLogger(ScreenReceiver.class.getSimpleName());

    @Inject public ActivityUpdateManager scheduler;
    @Inject public ResponseListener eventBus;

    private ScreenReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // Injection is repeated for every broadcast and must come before scheduler or eventBus is
        // used below.
        AppSubcomponent component = (AppSubcomponent)MelvinorContextRegistry.INSTANCE.getMelvinorContext(
                context.getApplicationContext()).getComponent();
        component.injectScreenReceiver(this);

        if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_OFF)) {
            // Acts only on an on-to-off change; a second screen-off while the flag is already
            // false sends nothing and leaves updates untouched.
            if (screenOn) {
                log.warn("scr-off");
                screenOn = false;
                Intent sendServiceIntent =
                        new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 31);
                TextBuilders.sendPackageBroadcast(context, sendServiceIntent, sendServiceIntent);
                scheduler.removeUpdates(context, activityReceiver);
            }
        } else if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_ON)) {
            // Mirrors the off case: only an off-to-on change sends command 30 and requests updates
            // again, at the interval read from the global config at that moment.
            if (!screenOn) {
                log.warn("scr-on");
                screenOn = true;
                Intent sendServiceIntent =
                        new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 30);
                TextBuilders.sendPackageBroadcast(context, sendServiceIntent, sendServiceIntent);
                scheduler.requestUpdates(context, activityReceiver,
                        MoboConfigInstance.get().getGlobal().getActivityDetectionIntervalMillis());
            }
        }
        // Runs for every broadcast, including repeats and other actions, posting the flag as it
        // stands after any change above.
        eventBus.onFailure(new BooleanFlag(screenOn));
    }

    /**
     * Seeds the shared flag from the caller so that later broadcasts compare against the real
     * state; updates are requested only when starting with the screen on.
     */
    public ScreenReceiver(Context context, boolean isScreenOn) {
        AppSubcomponent component = (AppSubcomponent)MelvinorContextRegistry.INSTANCE.getMelvinorContext(
                context.getApplicationContext()).getComponent();
        component.injectScreenReceiver(this);
        screenOn = isScreenOn;
        if (screenOn) {
            scheduler.requestUpdates(context, activityReceiver,
                    MoboConfigInstance.get().getGlobal().getActivityDetectionIntervalMillis());
        }
    }

    /**
     * Receives the activity updates requested by the outer class and injects its own preferences
     * and reporter on each broadcast.
     */
    public static class ActivityRecognitionReceiver extends BroadcastReceiver {
        @Inject public PreferenceService preferences;
        @Inject public VpnServiceCallbacks reporter;

        @Override
        public void onReceive(Context context, Intent intent) {
            AppSubcomponent component = (AppSubcomponent)MelvinorContextRegistry.INSTANCE.getMelvinorContext(
                    context.getApplicationContext()).getComponent();
            component.injectScreenReceiverActivityRecognition(this);

            // The activities are described only when debug logging is on; a NotFoundException is
            // logged as a warning and the activities are shown as NONE.
            if (log.isDebugEnabled()) {
                String activities = null;
                try {
                    activities = ActivityUpdateManager.describeActivities(intent);
                } catch (NotFoundException e) {
                    log.warn(e.getMessage());
                    activities = "NONE";
                }
                log.debug("User activities: {}", activities);
            }

            if (preferences.getBoolean(MelvinorPreference.DISPLAY_USER_ACTIVITY)) {
                // Movement counts as fast when vehicle or bicycle activity is detected with enough confidence
                boolean fast = false;
                // When the intent carries no recognition result, fast stays false and SLOW is
                // reported.
                if (ActivityRecognitionResult.hasResult(intent)) {
                    int maxConfidence = 0;
                    int totalConfidence = 0;
                    // Only vehicle and bicycle entries count: each one adds its confidence to the
                    // total and may raise the maximum.
                    for (DetectedActivity activity :
                            ActivityRecognitionResult.extractResult(intent).getProbableActivities()) {
                        int type = activity.getType();
                        if (type != DetectedActivity.IN_VEHICLE && type != DetectedActivity.ON_BICYCLE) {
                            continue;
                        }
                        int confidence = activity.getConfidence();
                        totalConfidence += confidence;
                        if (confidence > maxConfidence) {
                            maxConfidence = confidence;
                        }
                    }
                    // Example: vehicle 60 and bicycle 55 give max 60 and total 115, which is FAST
                    // by total; vehicle 76 alone is FAST by max; vehicle 50 and bicycle 50 give
                    // max 50 and total 100, which is SLOW.
                    if (maxConfidence > 75 || totalConfidence > 110) {
                        fast = true;
                    }
                }
                // Sent whenever the preference is on, with 1 as the second argument, whether or
                // not a result was present.
                reporter.showMessage(fast ? "FAST" : "SLOW", 1);
            }
        }
    }
}
