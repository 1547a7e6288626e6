/*
 * Static helpers behind ChainedConsumer: defaultAndThen wraps two consumers in a ChainedConsumer,
 * and acceptPair hands a value to both in order.
 */
package app.consumer;

import com.valsaro.pr.connectionsdk.sdk.TmoConsumer;

import java.util.Objects;

public final class TmoConsumers {
    public static TmoConsumer defaultAndThen(final TmoConsumer first, final TmoConsumer second) {
        // Only the second consumer is checked for null here.
        Objects.requireNonNull(second);
         return new ChainedConsumer(first, second);
    }

    public static void acceptBoth(final TmoConsumer first, final TmoConsumer second, Object t) {
        // If first throws, second is not called.
        first.accept(t);
        second.accept(t);
    }

    public static void acceptPair(TmoConsumer first, TmoConsumer second, Object t) {
        acceptBoth(first, second, t);
    }
}
