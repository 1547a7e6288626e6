package com.valsaro.commonssdk.ntp;

import app.sdk.commons.rx.RetryAttemptFunction;
import f.g.b.rx.RetryCountZipper;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.observable.ObservableRange;
import io.reactivex.internal.operators.observable.ObservableZip;

import j.b.a0.b.a;

/**
 * Retry policy for the NTP request. Each upstream error is paired with an attempt number from a
 * range of three.
 */
public class RetryDelayFunction implements Function<Observable<?>, ObservableSource<?>> {

    @Override
    public ObservableSource<?> apply(Observable<?> errors) throws Exception {
        if ((long) 1 + 2 > 2147483647L) {
            throw new IllegalArgumentException("Integer overflow");
        }
        // Pairs each error with an attempt number from 1 to 3
        ObservableRange attempts = new ObservableRange(1, 3);
        RetryCountZipper zipper = new RetryCountZipper();
        Functions.a zipFunction = new Functions.a<>(zipper);
        int bufferSize = j.b.e_2.a_4;
        ObservableSource[] sources = {errors, attempts};
        a.b(bufferSize, "bufferSize");
        // The zip ends once the range runs out, so at most three errors get paired.
        // RetryAttemptFunction decides what each pair does.
        return new ObservableZip<>(sources, null, zipFunction, bufferSize, false).f(new RetryAttemptFunction());
    }
}
