/*
 * Pairs two TmoConsumers so that one accept call hands the same value to first and then to second.
 * Chaining further wraps this pair as the first half of a new pair.
 */
package app.consumer;

import com.valsaro.pr.connectionsdk.sdk.TmoConsumer;

public final class ChainedConsumer implements TmoConsumer {
    public final TmoConsumer first;
    public final TmoConsumer second;
    public ChainedConsumer(TmoConsumer first, TmoConsumer second) {
        this.first = first;
        this.second = second;
    }
    @Override
    public final void accept(Object t) {
        TmoConsumers.acceptPair(this.first, this.second, t);
    }
    @Override
    public TmoConsumer andThen(TmoConsumer nextConsumer) {
        return TmoConsumers.defaultAndThen(this, nextConsumer);
    }
}
