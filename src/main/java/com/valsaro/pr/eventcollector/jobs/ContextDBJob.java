package com.valsaro.pr.eventcollector.jobs;

import android.content.Context;

import com.valsaro.pr.eventcollector.EventCollector;
import com.valsaro.pr.eventcollector.models.EventDatabase;

/**
 * A collector job with the app's context and the event database. A run may set the terminate
 * flag to stop the rest of its pass.
 */
public abstract class ContextDBJob implements Runnable {

    public String name;
    public int jobId;
    public Context context = EventCollector.getContext();
    public EventDatabase db = EventCollector.getDatabase();
    private volatile boolean terminateScheduling;

    public abstract void runJob();

    @Override
    public void run() {
        setTerminateScheduling(false);
        runJob();
    }

    public boolean terminateScheduling() {
        return terminateScheduling;
    }

    public void setTerminateScheduling(boolean terminateScheduling) {
        this.terminateScheduling = terminateScheduling;
    }
}
