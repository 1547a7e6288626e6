package dat.session.flow;

import app.util.ChartRenderer;

import com.valsaro.datsdk.kiss.bus.EventBroadcastChannel$send$1;

import java.util.concurrent.Executors;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;

import l.a.a1;
import l.a.l2.c;
import l.a.l2.e_2;

/**
 * A simple thread safe implementation of "bus" to facilitate processes
 * responding to events. Each event is handled on a single thread (per channel).
 * <br>
 * Consumers of events on this bus should be wary of blocking operations, which
 * might not block per se, but may cause event queueing. The channel
 * has a capacity of 1.
 *
 * <br> In general, if accessing external resources with no timeouts, this is ill advised.
 * Use an external thread pool for this.
 */
public class EventBroadcaster<T> implements CoroutineScope {

    public final e_2<T> channel = new c<>(1);
    public final CoroutineContext context;

    public EventBroadcaster() {
        context = new a1(Executors.newSingleThreadExecutor());
    }

    /**
     * Sends a value on this broadcaster's context.
     *
     * @param t - value to send
     */
    public void send(T t) {
        ChartRenderer.launch(this, context, null, new EventBroadcastChannel$send$1(this, t, null), 2, null);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return context;
    }
}
