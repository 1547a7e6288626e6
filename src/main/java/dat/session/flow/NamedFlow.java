package dat.session.flow;

import app.util.ChartRenderer;

import com.valsaro.commonssdk.Result;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.CoroutineScope;

import l.a.c;
import l.a.n2.a1;
import l.a.n2.c1;
import l.a.n2.f1;
import l.a.n2.g1;

/**
 * A flow with a custom named scope.
 */
public class NamedFlow<T> {
    public final a1<Result<T>> channel;
    public final CoroutineScope scope;
    public final f1<Result<T>> resultFlow;

    public NamedFlow(String flowName) {
        a1<Result<T>> channel = g1.a(0, 0, null, 7);
        this.channel = channel;
        AtomicInteger counter = new AtomicInteger();
        scope = ChartRenderer.createScope(new l.a.a1(Executors.newScheduledThreadPool(1, new c(1, flowName, counter))));
        resultFlow = new c1(channel, null);
    }
}
