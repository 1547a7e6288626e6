package com.valsaro.pr.connectionsdk.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * One request queued on the IOManager: its result goes to onNext, a failure (or no result) to
 * onError, on the subscribing thread when it has a Looper, else on the main thread.
 */
public class IOJob implements Comparable<IOJob> {

    public String name;
    public int priority;
    public Callable<NetworkResponse> callable;
    public NetworkResponse networkResponse;
    public Handler handler;
    public Thread observableThread;
    public TmoConsumer onNext;
    public TmoConsumer onError;
    public boolean error;

    public IOJob(String name, Callable<NetworkResponse> callable) {
        this.name = name;
        this.callable = callable;
    }

    /** Queues the job; the consumer gets the response, or null when the request failed. */
    public void subscribeInThread(TmoConsumer consumer) {
        onNext = consumer;
        onError = consumer;
        observableThread = Thread.currentThread();
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new Handler(looper);
        }
        IOManager.addJob(this);
    }

    /** Higher priority first. */
    @Override
    public int compareTo(IOJob other) {
        return Integer.compare(other.priority, priority);
    }
}
