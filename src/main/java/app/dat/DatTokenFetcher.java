/*
 * Runs one DAT token request for an incoming TimeInfo and returns the result, for use as an RxJava
 * mapping step. It first writes the route, the provider and the start time from the TimeInfo into
 * the shared session builder. It then reads device attributes through an observable built from the
 * lazily created DeviceAttributesBuilder singleton, logs each emission and passes it to
 * DatV2Caller with the manager's timeout. The call blocks the calling thread until the first Pair
 * arrives.
 */
package app.dat;

import android.content.Context;
import android.util.Pair;

import com.valsaro.commonssdk.ntp.TimeInfo;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import f.g.b.request.AppConfig;

import dat.session.DatV2Caller;
import dat.session.DatV2RequestLogger;
import dat.session.DeviceAttributesBuilder;
import dat.session.DeviceAttributesOnSubscribe;

import io.reactivex.functions.Function;
import io.reactivex.Observable;


import java.util.Objects;

/**
 * Records the API session details and runs the DAT token request for the given time info.
 */
public final class DatTokenFetcher implements Function {
    public final BaseDatManager baseDatManager;
    public final SessionAction.Builder builder;
    public final String requestId;

    public DatTokenFetcher(BaseDatManager baseDatManager, SessionAction.Builder builder, String requestId) {
        this.baseDatManager = baseDatManager;
        this.builder = builder;
        this.requestId = requestId;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException {
        BaseDatManager baseDatManager = this.baseDatManager;
        SessionAction.Builder builder = this.builder;
        String requestId = this.requestId;
        TimeInfo timeInfo = (TimeInfo) obj;
        // The route is looked up on every call from the current AppConfig environment, so an
        // environment switch applies to the next request.
        builder.put("apiRoute", baseDatManager.environmentSdkAgent.getEnvironmentConfig(AppConfig.instance.environment, "API_DAT_TOKEN"));
        builder.put("apiProvider", "dat");
        builder.putTime("apiStartTime", timeInfo.time);
        DeviceAttributesBuilder instance;
        // The whole check-and-create runs under the class lock, so concurrent apply calls always
        // end up sharing one DeviceAttributesBuilder.
        synchronized (DeviceAttributesBuilder.class) {
            if (DeviceAttributesBuilder.instance == null) {
                DeviceAttributesBuilder.instance = new DeviceAttributesBuilder();
            }
            instance = DeviceAttributesBuilder.instance;
        }
        Context context = baseDatManager.context;
        int timeout = baseDatManager.getTimeout();
        Objects.requireNonNull(instance);
        Observable observable = Observable.create(new DeviceAttributesOnSubscribe(instance, context, requestId));
        // blockingFirst waits for the first emitted Pair, and any error raised in the chain comes
        // out of apply instead of being emitted downstream.
        return (Pair) observable.doOnNext(DatV2RequestLogger.instance).flatMap(new DatV2Caller(timeout)).blockingFirst();
    }
}
