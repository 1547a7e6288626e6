/*
 * Connects to Google Play services activity recognition and routes detected-activity updates to
 * broadcast receivers. The constructor injects dependencies and starts connecting the client, and
 * the three connection callbacks keep the connected flag current. requestUpdates only works while
 * that flag is set: it registers the receiver for activityAction, makes a broadcast pending intent
 * with the same action, asks the API to deliver updates to it and records the pair in
 * receiverIntents. removeUpdates looks the receiver up in that map to stop updates and unregister
 * it, and describeActivities turns a delivered intent into text.
 */
package app.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionApi;
import androidx.core.content.ContextCompat;
import app.preferences.PreferenceService;
import app.account.match.AccountMatcher;
import app.di.AppSubcomponent;
import app.util.text.TextBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ActivityUpdateManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ActivityUpdateManager.class.getName());

    /**
     * Serves as both the IntentFilter action in requestUpdates and the action of the broadcast
     * pending intent, so registered receivers get exactly the broadcasts that intent sends.
     */
    public static final String activityAction = ActivityUpdateManager.class.getClass().toString();

    @Inject
    public PreferenceService preferences;

    public GoogleApiClient
            apiClient;
    /**
     * Written only by the connection callbacks; until onConnected runs, requestUpdates returns
     * false without registering anything.
     */
    public boolean
            connected = false;
    /**
     * Holds the pending intent from the most recent requestUpdates call and is overwritten on each
     * one; the per-receiver intents live in receiverIntents.
     */
    public PendingIntent
            pendingIntent;

    /**
     * Keyed by receiver; removeUpdates only acts on receivers found here, so a receiver never
     * passed to a successful requestUpdates is ignored.
     */
    public Map<BroadcastReceiver, PendingIntent>
            receiverIntents = new HashMap<>();

    public ActivityUpdateManager(
            Context context
    ) {
        // Injection has to happen first so preferences is set before requestUpdates reads it.
        final AppSubcomponent agentComponent =
                (AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(context.getApplicationContext()).getComponent();
        agentComponent.injectActivityUpdateManager(this);

        // builds the api client for activity recognition with this instance as connection listener
        // This instance is both the connection callback and the failure listener, so the callbacks
        // below keep the connected flag current.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        apiClient = googleApiClient;
        // connect() returns without waiting, so the instance is usable at once but reports
        // connected only after the callback.
        apiClient.connect();
    }

    /**
     * Writes one "name/confidence" line per probable activity, for example "walking/75\n" for
     * walking at confidence 75; type codes not in the switch become "other". An intent with no
     * recognition result throws NotFoundException.
     */
    public static String describeActivities(Intent intent) throws NotFoundException {
        if (!ActivityRecognitionResult.hasResult(intent)) {
            throw new NotFoundException("Not an activity intent");
        }
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        List<DetectedActivity> list = result.getProbableActivities();
        StringBuilder sb = new StringBuilder();
        for (DetectedActivity activity : list) {
            String actStr;
            switch (activity.getType()) {
                case DetectedActivity.IN_VEHICLE:
                    actStr = "vehicle";
                    break;
                case DetectedActivity.ON_BICYCLE:
                    actStr = "bicycle";
                    break;
                case DetectedActivity.ON_FOOT:
                    actStr = "foot";
                    break;
                case DetectedActivity.STILL:
                    actStr = "still";
                    break;
                case DetectedActivity.UNKNOWN:
                    actStr = "unknown";
                    break;
                case DetectedActivity.TILTING:
                    actStr = "tilting";
                    break;
                case DetectedActivity.WALKING:
                    actStr = "walking";
                    break;
                case DetectedActivity.RUNNING:
                    actStr = "running";
                    break;
                default:
                    actStr = "other";
                    break;
            }
            sb.append(actStr).append('/').append(activity.getConfidence()).append('\n');
        }

        return sb.toString();
    }

    public void removeUpdates(Context context, BroadcastReceiver receiver) {

        // A receiver that has no recorded pending intent is silently ignored.
        PendingIntent pendingIntent = receiverIntents.get(receiver);
        if (pendingIntent == null) {
            return;
        }

        try {
            ActivityRecognitionApi recognitionApi = ActivityRecognition.ActivityRecognitionApi;
            GoogleApiClient client = apiClient;
            Objects.requireNonNull(recognitionApi);
            // The map entry is dropped and the receiver unregistered only after
            // removeActivityUpdates returns; if anything throws, the error is logged and
            // swallowed, and the entry stays in receiverIntents.
            PendingResult<Status> status = recognitionApi.removeActivityUpdates(client, pendingIntent);
            receiverIntents.remove(receiver);
            logger.debug("disable updates: {}", status.toString());
            CacheUtilities.safeUnregisterReceiver(context, receiver);
        } catch (Exception ex) {
            ActivityUpdateManager.logger.debug("Error disabling: {}", receiver);
        }
    }

    public boolean requestUpdates(Context context, BroadcastReceiver receiver, long interval) {

        boolean result = false;
        // Needs a live connection plus either the user's display preference or the global
        // activity-detection flag; otherwise it returns false.
        if (connected && (preferences.getBoolean(MelvinorPreference.DISPLAY_USER_ACTIVITY)
                || MoboConfigInstance.get().getGlobal().isEnableActivityDetection())) {
            String permission = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
            // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
            // missing and nothing is registered.
            if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                logger.info("No permission: {}", permission);
            } else {
                context.registerReceiver(receiver, new IntentFilter(activityAction));
                logger.debug("Receiver {}", receiver);
                // true is set before the updates request is sent. The PendingResult is only
                // logged, never awaited, so true means the request was issued, not that it
                // succeeded.
                result = true;

                // Each call uses request code 0 and the same action with FLAG_UPDATE_CURRENT.
                pendingIntent = AccountMatcher.getBroadcastPendingIntent(context, 0,
                        new Intent(activityAction),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                ActivityRecognitionApi requests = ActivityRecognition.ActivityRecognitionApi;
                GoogleApiClient client = apiClient;
                Objects.requireNonNull(requests);
                PendingResult<Status> status = requests.requestActivityUpdates(client, interval, pendingIntent);
                receiverIntents.put(receiver, pendingIntent);
                logger.debug("enable updates: interval={}, {}", interval, status.toString());
            }
        }
        return result;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        logger.info("suspended");
        // Clearing the flag makes later requestUpdates calls return false until onConnected runs
        // again.
        connected = false;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        logger.debug("connected");
        connected = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        logger.warn("failed");
        connected = false;
    }

}
