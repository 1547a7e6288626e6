/*
 * Drives analytics identifiers and foreground start and stop events from the observed lifecycle.
 * onCreate makes fresh trace and activation UUIDs, stores the first launch time once, and raises
 * appCreated. onEnterForeground makes a new foregroundUuid for each start, and onEnterBackground
 * sends the matching end event with that UUID.
 */
package com.valsaro.commonssdk.utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.valsaro.pr.analyticssdk.sdk.activationid.ActivationId;
import com.valsaro.pr.analyticssdk.sdk.activationid.TraceId;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.pr.analyticssdk.utils.AnalyticsPrefs;
import com.valsaro.pr.connectionsdk.sdk.CreateEndEventCallable;

import java.util.UUID;

/**
 * A class to handle application life cycle.
 */
public class AppLifeCycle implements LifecycleObserver {

    /**
     * True from onCreate until the next onEnterForeground clears it, so only the first start after
     * creation passes true to foregroundStartEvent.
     */
    public boolean appCreated;
    /**
     * onEnterBackground dereferences this, so a start must have set it before any stop runs.
     */
    public UUID foregroundUuid;

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        TraceId.getInstance().setTraceId(UUID.randomUUID());
        ActivationId.getInstance().setActivationUuid(UUID.randomUUID());
        // Saves only while the stored time is still 0, so later creations keep the first value.
        if (AnalyticsPrefs.getFirstLaunchTime() == 0)
            AnalyticsPrefs.saveFirstLaunchTime();
        appCreated = true;
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        // This will be called when the application is going into the background.
        TmoAnalytics.foregroundStopEvent(null).componentId(getClass().getName())
                .build();
        // Create the foreground end event.
        new CreateEndEventCallable(getClass().getCanonicalName(),
                1200, foregroundUuid.toString(),
                (System.currentTimeMillis() - 0L)).call();
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        // This will be called when the application is coming to foreground.
        AnalyticsPrefs.saveLastLaunchTime();
        foregroundUuid = UUID.randomUUID();

        if (appCreated) {
            TmoAnalytics.foregroundStartEvent(null, appCreated).componentId(getClass().getName()).build();
            appCreated = false;
        } else {
            // Later starts swap the activation UUID for this start's UUID, while the first start
            // keeps the one made in onCreate.
            ActivationId.getInstance().setActivationUuid(foregroundUuid);
            TmoAnalytics.foregroundStartEvent(null, appCreated).componentId(getClass().getName())
                    .build();
        }
    }

}
