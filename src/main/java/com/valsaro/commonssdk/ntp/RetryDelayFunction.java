package com.valsaro.commonssdk.ntp;

import f.g.b.rx.RetryCountZipper;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/**
 * Retry policy for the NTP request. Each upstream error is paired with an attempt number from a
 * range of three.
 */
@SuppressWarnings("unchecked")
public class RetryDelayFunction implements Function<Observable<?>, ObservableSource<?>> {

    @Override
    public ObservableSource<?> apply(Observable<?> errors) throws Exception {
        // Pairs each error with an attempt number from 1 to 3
        Observable<Integer> attempts = Observable.range(1, 3);
        RetryCountZipper zipper = new RetryCountZipper();
        // The zip ends once the range runs out, so at most three errors get paired.
        // f.g.b.rx.RetryDelayFunction decides what each pair does.
        return ((Observable<Throwable>) errors).zipWith(attempts, zipper).flatMap(new f.g.b.rx.RetryDelayFunction());
    }
}
