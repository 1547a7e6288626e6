package com.valsaro.pr.eventcollector;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the app about the collector's state by broadcasts inside the app's package.
 */
public class EventManager {

    public static void sendStatusBroadcastIntent(String action) {
        Context context = EventCollector.getContext();
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
