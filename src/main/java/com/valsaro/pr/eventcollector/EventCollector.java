package com.valsaro.pr.eventcollector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.valsaro.pr.eventcollector.config.EventCollectorConfig;
import com.valsaro.pr.eventcollector.jobs.SendJsonEventsJob;
import com.valsaro.pr.eventcollector.models.EventDatabase;
import com.valsaro.pr.eventcollector.models.EventReference;
import com.valsaro.pr.eventcollector.utils.CsdkLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry of the event collector: keeps each JSON event in its database and runs a send pass that
 * uploads the stored events to the collector.
 */
public class EventCollector {

    public static final String ACTION_DAT_TOKEN_EXPIRED = "com.valsaro.pr.eventcollector.ACTION_DAT_TOKEN_EXPIRED";

    private static Context context;
    private static EventCollectorConfig config;
    private static EventDatabase database;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized void init(Context context, EventCollectorConfig config) {
        EventCollector.context = context.getApplicationContext();
        EventCollector.config = config;
        database = new EventDatabase(EventCollector.context);
    }

    public static Context getContext() {
        return context;
    }

    public static EventDatabase getDatabase() {
        return database;
    }

    /** Stores the event and starts a send pass; before init() the event is dropped. */
    public static void addEvent(String eventName, String jsonStr) {
        if (database == null) {
            CsdkLog.w("Event collector not initialized, dropping " + eventName);
            return;
        }
        EventReference reference = new EventReference();
        reference.eventName = eventName;
        reference.jsonStr = jsonStr;
        synchronized (EventCollector.class) {
            database.getEventDao().insertEvent(reference);
        }
        sendEvents();
    }

    /**
     * Runs a send pass of the stored events on the collector's thread. The job deletes an event only
     * when its upload is answered, on another thread, so the next pass waits for the uploads of this
     * one: until their events leave the store, an answer fails (the job stops), or the uploads' connect
     * and read timeouts are over. No event is stored between reading the events and the pass.
     */
    public static void sendEvents() {
        executor.execute(() -> {
            SendJsonEventsJob job = new SendJsonEventsJob(config);
            List<Integer> sent;
            synchronized (EventCollector.class) {
                sent = storedIds();
                job.run();
            }
            long deadline = System.currentTimeMillis() + 45000L;
            try {
                while (!job.terminateScheduling() && System.currentTimeMillis() < deadline && !Collections.disjoint(sent, storedIds())) {
                    Thread.sleep(50L);
                }
            } catch (InterruptedException e) {
                CsdkLog.e(e);
            }
        });
    }

    /** The ids of the events a pass sends: the first 100 stored. */
    private static List<Integer> storedIds() {
        List<Integer> ids = new ArrayList<>();
        for (EventReference reference : database.getEventDao().loadJSONEvents("%", 100L)) {
            ids.add(reference.id);
        }
        return ids;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkRoaming() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null && manager.isNetworkRoaming();
    }
}
