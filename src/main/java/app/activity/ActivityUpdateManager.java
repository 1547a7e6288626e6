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

import f.c.a.b.d.j.c;
import f.c.a.b.d.j.h.b;
import f.c.a.b.d.j.h.i1;
import f.c.a.b.d.j.h.z;
import f.c.a.b.i.f.q_2;
import f.c.a.b.i.f.r_2;
import f.c.a.b.i.f.s_2;
import app.preferences.PreferenceService;
import app.di.AppSubcomponent2;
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

/**
 * Registers with the activity recognition API and routes its updates to broadcast receivers,
 * tracking connection state through the connection callbacks.
 */
public class ActivityUpdateManager implements c.a, c.b {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ActivityUpdateManager.class.getName());

    /**
     * Calling getClass() on a Class literal yields java.lang.Class, so this action string is the
     * same for any class that builds it this way.
     */
    public static final String activityAction = ActivityUpdateManager.class.getClass().toString();

    @Inject
    public PreferenceService preferences;

    public c
            apiClient;
    public boolean
            connected = false;
    public PendingIntent
            pendingIntent;

    public Map<BroadcastReceiver, PendingIntent>
            receiverIntents = new HashMap<>();

    public ActivityUpdateManager(
            Context context
    ) {
        final AppSubcomponent2 agentComponent =
                (AppSubcomponent2) MelvinorContextRegistry.INSTANCE.getMelvinorContext(context.getApplicationContext()).getComponent();
        // Injection must run first, because requestUpdates reads the injected preferences.
        agentComponent.injectUserActivityManager(this);

        // builds the api client for activity recognition with this instance as connection listener
        Set scopes = new HashSet<>();
        Set impliedScopes = new HashSet<>();
        e.f.a optionalApis = new e.f.a<>();
        Map apis = new e.f.a<>();
        Object availabilityLock = f.c.a.b.d.c.c_3;
        f.c.a.b.d.c availability = f.c.a.b.d.c.d;
        f.c.a.b.d.j.a.a_2<f.c.a.b.l.b.a, f.c.a.b.l.a> signInClientBuilder = f.c.a.b.l.c.c;
        ArrayList connectionCallbacks = new ArrayList<>();
        ArrayList connectionFailedListeners = new ArrayList<>();
        Looper mainLooper = context.getMainLooper();
        String packageName = context.getPackageName();
        String contextClassName = context.getClass().getName();
        f.c.a.b.d.j.a activityApi = f.c.a.b.j.a.c;
        e.e0.a.j(activityApi, "Api must not be null");
        apis.put(activityApi, null);
        Objects.requireNonNull(activityApi.a_4);
        List emptyScopes = Collections.emptyList();
        impliedScopes.addAll(emptyScopes);
        scopes.addAll(emptyScopes);
        e.e0.a.j(this, "Listener must not be null");
        // This instance is both the connection callback and the failure listener, so the callbacks
        // below keep the connected flag current.
        connectionCallbacks.add(this);
        e.e0.a.j(this, "Listener must not be null");
        connectionFailedListeners.add(this);
        e.e0.a.c(!apis.isEmpty(), "must call addApi() to add at least one API");
        f.c.a.b.l.a defaultSignInOptions = f.c.a.b.l.a.a;
        f.c.a.b.d.j.a<f.c.a.b.l.a> signInApi = f.c.a.b.l.c.e_4;
        f.c.a.b.l.a signInOptions = apis.containsKey(signInApi) ? (f.c.a.b.l.a) apis.get(signInApi) : defaultSignInOptions;
        f.c.a.b.d.m.c clientSettings = new f.c.a.b.d.m.c(null, scopes, optionalApis, 0, null, packageName,
                contextClassName, signInOptions, false);
        Map optionalApiSettings = clientSettings.d;
        e.f.a apiScopeFlags = new e.f.a<>();
        e.f.a clients = new e.f.a<>();
        ArrayList clientCallbacks = new ArrayList<>();
        f.c.a.b.d.j.a signInRequiringApi = null;

        // At most one API may require sign-in; a second one throws IllegalStateException, naming
        // both APIs.
        for (f.c.a.b.d.j.a api : (Set<f.c.a.b.d.j.a>) apis.keySet()) {
            Object apiOptions = apis.get(api);
            boolean apiImpliesScopes = optionalApiSettings.get(api) != null;
            apiScopeFlags.put(api, apiImpliesScopes);
            i1 callbacks = new i1(api, apiImpliesScopes);
            clientCallbacks.add(callbacks);
            e.e0.a.l(api.a_4 != null, "This API was constructed with a SimpleClientBuilder. Use getSimpleClientBuilder");
            f.c.a.b.d.j.a.e_2 client = api.a_4.a(context, mainLooper, clientSettings, apiOptions, callbacks, callbacks);
            clients.put(api.a(), client);
            if (client.f()) {
                if (signInRequiringApi != null) {
                    String apiName = api.c;
                    String otherApiName = signInRequiringApi.c;
                    throw new IllegalStateException(TextBuilders.formatThreeStrings(TextBuilders.lengthPlus(otherApiName, TextBuilders
                                    .lengthPlus
                                            (apiName, 21)),
                            apiName, " cannot be used with ", otherApiName));
                }

                signInRequiringApi = api;
            }
        }

        if (signInRequiringApi != null) {
            e.e0.a.m(true, "Must not set an account in GoogleApiClient.Builder when using %s. " +
                    "Set account in GoogleSignInOptions.Builder instead", signInRequiringApi.c);
            // Scopes and implied scopes are both filled from the same empty list, so this check
            // holds as built here.
            e.e0.a.m(scopes.equals(impliedScopes), "Must not set scopes in GoogleApiClient.Builder when using " +
                    "%s. Set account in GoogleSignInOptions.Builder instead.", signInRequiringApi.c);
        }

        int signInMode = z.i(clients.values(), true);
        ReentrantLock lock = new ReentrantLock();
        c googleApiClient = new z(context, lock, mainLooper, clientSettings, availability, signInClientBuilder,
                apiScopeFlags, connectionCallbacks, connectionFailedListeners, clients, -1, signInMode, clientCallbacks);
        Set<c> allClients = c.a_4;
        // The global client set is shared, so additions are made under its own monitor.
        synchronized (allClients) {
            allClients.add(googleApiClient);
        }

        apiClient = googleApiClient;
        // Connection is asynchronous; connected stays false until the connected callback runs, and
        // requestUpdates refuses until then.
        apiClient.d();
    }

    /**
     * Returns one "type/confidence" line per detected activity, e.g. "walking/75\n".
     */
    public static String describeActivities(Intent intent) throws NotFoundException {
        if (!ActivityRecognitionResult.k(intent)) {
            // Intents that carry no recognition result are rejected rather than returning an empty
            // string.
            throw new NotFoundException("Not an activity intent");
        }
        ActivityRecognitionResult result = ActivityRecognitionResult.g(intent);
        List<DetectedActivity> list = result.a_4;
        StringBuilder sb = new StringBuilder();
        for (DetectedActivity activity : list) {
            String actStr;
            switch (activity.g()) {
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
            sb.append(actStr).append('/').append(activity.b).append('\n');
        }

        return sb.toString();
    }

    public void removeUpdates(Context context, BroadcastReceiver receiver) {

        PendingIntent pendingIntent = receiverIntents.get(receiver);
        // A receiver that was never registered through requestUpdates is ignored.
        if (pendingIntent == null) {
            return;
        }

        try {
            q_2 recognitionApi = f.c.a.b.j.a.d;
            c client = apiClient;
            Objects.requireNonNull(recognitionApi);
            s_2 removal = new s_2(client, pendingIntent);
            b status = client.e(removal);
            // The mapping is dropped only after the removal request is submitted; any exception
            // leaves it in place and is only logged.
            receiverIntents.remove(receiver);
            logger.debug("disable updates: {}", status.toString());
            CacheUtilities.safeUnregisterReceiver(context, receiver);
        } catch (Exception ex) {
            ActivityUpdateManager.logger.debug("Error disabling: {}", receiver);
        }
    }

    public boolean requestUpdates(Context context, BroadcastReceiver receiver, long interval) {

        boolean result = false;
        // Updates need a live connection and either the user preference or the global detection
        // flag.
        if (connected && (preferences.getBoolean(MelvinorPreference.DISPLAY_USER_ACTIVITY)
                || MoboConfigInstance.get().getGlobal().isEnableActivityDetection())) {
            String permission = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
            // A non-zero result from the permission check means it is not granted; nothing is
            // registered in that case.
            if (e.i.f.a.a(context, permission) != 0) {
                logger.info("No permission: {}", permission);
            } else {
                context.registerReceiver(receiver, new IntentFilter(activityAction));
                logger.debug("Receiver {}", receiver);
                result = true;

                // FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent, so every
                // receiver shares the same intent and the field keeps the latest.
                pendingIntent = f.c.a.b.d.m.r.a.Y0(context, 0,
                        new Intent(activityAction),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                q_2 requests = f.c.a.b.j.a.d;
                c client = apiClient;
                Objects.requireNonNull(requests);
                r_2 request = new r_2(client, interval, pendingIntent);
                b status = client.e(request);
                // Stored after the request is issued so removeUpdates can cancel it later with the
                // same PendingIntent.
                receiverIntents.put(receiver, pendingIntent);
                logger.debug("enable updates: interval={}, {}", interval, status.toString());
            }
        }
        return result;
    }

    @Override
    public void c(int cause) {
        logger.info("suspended");
        connected = false;
    }

    @Override
    public void d(Bundle connectionHint) {
        logger.debug("connected");
        connected = true;
    }

    @Override
    public void g(ConnectionResult result) {
        logger.warn("failed");
        connected = false;
    }

}
