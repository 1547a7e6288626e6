package com.valsaro.pr.connectionsdk.sdk;

import java.util.Objects;

/**
 * Takes the result of an SDK job (a NetworkResponse, or null on failure) on the thread that
 * subscribed.
 */
public interface TmoConsumer {

    void accept(Object t);

    /** Passes each value to this consumer, then to the next one. */
    default TmoConsumer andThen(TmoConsumer nextConsumer) {
        Objects.requireNonNull(nextConsumer);
        return t -> {
            accept(t);
            nextConsumer.accept(t);
        };
    }
}
