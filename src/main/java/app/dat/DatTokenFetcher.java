package app.dat;

import android.content.Context;
import android.util.Pair;

import com.valsaro.commonssdk.ntp.TimeInfo;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import app.sdk.core.common.config.AppConfig;

import dat.session.DatV2Caller;
import dat.session.DatV2RequestLogger;
import dat.session.DeviceAttributesBuilder;
import dat.session.DeviceAttributesOnSubscribe;

import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.observable.ObservableCreate;

import j.b.l_2;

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
        builder.put("apiRoute", baseDatManager.environmentSdk.getEnvironmentConfig(AppConfig.environment, "API_DAT_TOKEN"));
        builder.put("apiProvider", "dat");
        builder.putTime("apiStartTime", timeInfo.time);
        DeviceAttributesBuilder instance;
        synchronized (DeviceAttributesBuilder.class) {
            if (DeviceAttributesBuilder.instance == null) {
                DeviceAttributesBuilder.instance = new DeviceAttributesBuilder();
            }
            instance = DeviceAttributesBuilder.instance;
        }
        Context context = baseDatManager.context;
        int timeout = baseDatManager.getTimeout();
        Objects.requireNonNull(instance);
        l_2 observable = new ObservableCreate<>(new DeviceAttributesOnSubscribe(instance, context, requestId));
        return (Pair) observable.d(DatV2RequestLogger.instance, Functions.c, Functions.b, Functions.b).f(new DatV2Caller(timeout)).a();
    }
}
