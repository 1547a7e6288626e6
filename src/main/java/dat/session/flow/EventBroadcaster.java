/*
 * Lets producers post events that consumers read from a channel which holds one value. Each send
 * starts a coroutine on the broadcaster's own single-thread executor, so the caller returns at
 * once while the coroutine suspends until the channel has room. Consumers receive from the public
 * channel.
 */
package dat.session.flow;

import java.util.concurrent.Executors;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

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

    /**
     * With capacity 1 and SUSPEND, a second value waits in its sending coroutine until a consumer
     * takes the first, so slow consumers queue up coroutines.
     */
    public final Channel<T> channel = ChannelKt.Channel(1, BufferOverflow.SUSPEND, null);
    public final CoroutineContext context;

    public EventBroadcaster() {
        // Each instance gets its own thread, and that thread serves every send coroutine.
        context = ExecutorsKt.from(Executors.newSingleThreadExecutor());
    }

    /**
     * Sends a value on this broadcaster's context.
     *
     * @param t - value to send
     */
    public void send(T t) {
        BuildersKt.launch(this, context, CoroutineStart.DEFAULT, (scope, continuation) -> channel.send(t, continuation));
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return context;
    }
}
