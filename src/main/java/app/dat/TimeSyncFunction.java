package app.dat;

import android.content.Context;
import android.util.Pair;

import com.valsaro.commonssdk.ntp.TimeInfo;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import f.g.b.request.AppConfig2;

import dat.session.DatInitRegistrationFunction;
import dat.session.DatInitUrlLogger;
import dat.session.InitRegistrationOnSubscribe;
import dat.session.InstanceHolder;

import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.observable.ObservableCreate;

import java.util.Objects;

/**
 * Fills the request session from synced time, then runs init registration in a blocking call.
 */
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
        // The endpoint comes from the environment config and goes on the builder along with
        // provider and start time.
        String endPoint = agent.environmentSdk.getEnvironmentConfig(
                AppConfig2.INSTANCE.environment, "API_DAT_INIT_REG");

        sessionBuilder.put("apiRoute", endPoint);
        sessionBuilder.put("apiProvider", "dat");
        sessionBuilder.putTime("apiStartTime", timeInfo.time);

        InstanceHolder instance;
        // Creates the shared holder lazily under the class lock so concurrent callers all get the
        // same instance.
        synchronized (InstanceHolder.class) {
            if (InstanceHolder.instance == null) {
                InstanceHolder.instance = new InstanceHolder();
            }
            instance = InstanceHolder.instance;
        }
        Context context = agent.context;

        Objects.requireNonNull(instance);
        // Run the init registration request and wait for its result
        final Pair<String, n.z> initReg =
                (Pair<String, n.z>)
                        new ObservableCreate<>(
                                InitRegistrationOnSubscribe.INSTANCE)
                                .d(DatInitUrlLogger.INSTANCE,
                                        Functions.c, Functions.b, Functions.b)
                                .f(new DatInitRegistrationFunction(instance, context, requestTag))
                                .a();
        return initReg;
    }

}
