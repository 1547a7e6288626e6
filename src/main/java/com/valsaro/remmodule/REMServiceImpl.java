/*
 * Sends a REM report by building an Observable whose source is a RemRequestSubscriber and passing
 * its emissions through flatMap with a RemRequestMapper, both built from the same report JSON.
 */
package com.valsaro.remmodule;

import android.content.Context;

import androidx.annotation.Keep;

import app.rem.RemRequestMapper;
import app.rem.RemRequestSubscriber;

import io.reactivex.Observable;

import response.ResponseState;

public class REMServiceImpl {

    @Keep
    public Observable<ResponseState> sendREMReport(String strREMReportJson, Context context, String operationId) {

        RemRequestSubscriber subs = new RemRequestSubscriber(strREMReportJson, context, operationId);
        RemRequestMapper mapper = new RemRequestMapper(strREMReportJson);

        // Observable.create is lazy, so no request runs until the caller subscribes.
        return Observable.create(subs).flatMap(mapper);
    }

    public REMServiceImpl() {

    }
}
