package com.valsaro.pr.eventcollector.history;

import com.valsaro.pr.eventcollector.models.EventReference;
import com.valsaro.pr.eventcollector.utils.CsdkLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The last uploads of events: when each was sent, how the collector answered, and why it left the
 * store.
 */
public class EventCollectorHistory {

    private static final int MAX_ENTRIES = 100;
    private static final LinkedList<String> entries = new LinkedList<>();

    public static void sendStart(EventReference reference, long time, String url) {
        add(time, "send " + reference.id + " " + reference.eventName + " to " + url);
    }

    public static void sendComplete(EventReference reference, int responseCode, String message, long time) {
        add(time, "sent " + reference.id + ": " + responseCode + " " + message);
    }

    public static void remove(EventReference reference, long time, String reason) {
        add(time, "removed " + reference.id + ": " + reason);
    }

    public static synchronized List<String> getEntries() {
        return new ArrayList<>(entries);
    }

    private static synchronized void add(long time, String entry) {
        CsdkLog.v(entry);
        entries.add(time + " " + entry);
        if (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }
    }
}
