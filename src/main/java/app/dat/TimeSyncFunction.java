/*
 * Runs once the network time is known. It records the init registration endpoint, provider and
 * start time on the session builder. It then performs the init registration request and returns
 * its raw result, a pair of a string and an OkHttp Response. The request is created by
 * InitRegistrationOnSubscribe, logged by DatInitUrlLogger and sent through
 * DatInitRegistrationFunction with the lazily created InstanceHolder.
 */
package app.dat;

import android.content.Context;
import android.util.Pair;

import com.valsaro.commonssdk.ntp.TimeInfo;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import f.g.b.request.AppConfig;

import dat.session.DatInitRegistrationFunction;
import dat.session.DatInitUrlLogger;
import dat.session.InitRegistrationOnSubscribe;
import dat.session.InstanceHolder;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.util.Objects;

public final class TimeSyncFunction implements Function {
    public final BaseDatManager agent;
    public final SessionAction.Builder sessionBuilder;
    public final String requestTag;
    public TimeSyncFunction(BaseDatManager agent, SessionAction.Builder sessionBuilder, String requestTag) {
        this.agent = agent;
        this.sessionBuilder = sessionBuilder;
        this.requestTag = requestTag;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException {
        BaseDatManager agent = this.agent;
        SessionAction.Builder sessionBuilder = this.sessionBuilder;
        String requestTag = this.requestTag;
        TimeInfo timeInfo = (TimeInfo) obj;
        String endPoint = agent.environmentSdkAgent.getEnvironmentConfig(
                AppConfig.instance.environment, "API_DAT_INIT_REG");

        sessionBuilder.put("apiRoute", endPoint);
        sessionBuilder.put("apiProvider", "dat");
        sessionBuilder.putTime("apiStartTime", timeInfo.time);

        InstanceHolder instance;
        // The class lock makes the null check and the creation one step, so concurrent calls share
        // a single InstanceHolder.
        synchronized (InstanceHolder.class) {
            if (InstanceHolder.instance == null) {
                InstanceHolder.instance = new InstanceHolder();
            }
            instance = InstanceHolder.instance;
        }
        Context context = agent.context;

        Objects.requireNonNull(instance);
        // Run the init registration request and wait for its result
        final Pair<String, okhttp3.Response> initReg =
                (Pair<String, okhttp3.Response>)
                        Observable.create(
                                InitRegistrationOnSubscribe.INSTANCE)
                                .doOnNext(DatInitUrlLogger.INSTANCE)
                                .flatMap(new DatInitRegistrationFunction(instance, context, requestTag))
                                .blockingFirst();
        // Reached only once blockingFirst has delivered the first pair, and the calling thread is
        // held until then. An error in the chain is instead rethrown from apply, with checked
        // exceptions wrapped in a RuntimeException. A chain that completes empty throws
        // NoSuchElementException.
        return initReg;
    }

}
