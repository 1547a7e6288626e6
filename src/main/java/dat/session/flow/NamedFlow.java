/*
 * Pairs a MutableSharedFlow of Result values with a coroutine scope backed by one thread whose
 * name comes from the given flow name.
 */
package dat.session.flow;


import com.valsaro.commonssdk.Result;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.CoroutineScope;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

/**
 * A flow with a custom named scope.
 */
public class NamedFlow<T> {
    public final MutableSharedFlow<Result<T>> channel;
    public final CoroutineScope scope;
    public final SharedFlow<Result<T>> resultFlow;

    public NamedFlow(String flowName) {
        // With no replay and no extra buffer, an emit suspends until every current subscriber has
        // taken the value, and a value emitted while there are no subscribers is lost.
        MutableSharedFlow<Result<T>> channel = SharedFlowKt.MutableSharedFlow(0, 0, BufferOverflow.SUSPEND);
        this.channel = channel;
        AtomicInteger counter = new AtomicInteger();
        // The counter adds a suffix to thread names, so a flow named "dat" runs on "dat-1".
        scope = CoroutineScopeKt.CoroutineScope(ExecutorsKt.from(Executors.newScheduledThreadPool(1, runnable -> new Thread(runnable, flowName + "-" + counter.incrementAndGet()))));
        resultFlow = FlowKt.asSharedFlow(channel);
    }
}
