/*
 * Maps an error to an Observable that waits on the agent's computation scheduler, then hands the
 * same error to DuplicateOperationFallback to choose the replacement.
 */
package app.dat;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class DelayedRetryFunction implements Function {
    public final BaseDatManager agent;
    public DelayedRetryFunction(BaseDatManager agent) {this.agent = agent;}
    @Override
    public final Object apply(Object obj) {
        Throwable error = (Throwable) obj;
        Objects.requireNonNull(agent);
        TimeUnit unit = TimeUnit.SECONDS;
        Scheduler scheduler = agent.computationScheduler;
        // These checks throw NullPointerException with the given message if computationScheduler
        // is null, before any timer exists. Math.max(2L, 0L) gives 2.
        Objects.requireNonNull(unit, "unit is null");
        Objects.requireNonNull(scheduler, "scheduler is null");
        // Wait two seconds before deciding how to recover from the error
        return Observable.timer(Math.max(2L, 0L), unit, scheduler)
                .flatMap(new DuplicateOperationFallback(agent, error));
    }
}
