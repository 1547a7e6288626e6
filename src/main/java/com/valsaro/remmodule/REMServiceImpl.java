package com.valsaro.remmodule;

import android.content.Context;

import androidx.annotation.Keep;

import app.rem.RemRequestMapper;
import app.rem.RemRequestSubscriber;

import io.reactivex.Observable;
import io.reactivex.internal.operators.observable.ObservableCreate;

import r.a;

public class REMServiceImpl {

    @Keep
    public Observable<a> sendREMReport(String strREMReportJson, Context context, String operationId) {

        RemRequestSubscriber subs = new RemRequestSubscriber(strREMReportJson, context, operationId);
        RemRequestMapper test = new RemRequestMapper(strREMReportJson);

        // Nothing is sent until the returned observable is subscribed to.
        Observable<a> rObservable = new ObservableCreate<>(subs);
        rObservable = rObservable.f(test);

        return rObservable;
    }

    public REMServiceImpl() {

    }
}
