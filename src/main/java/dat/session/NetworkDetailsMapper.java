/*
 * Handles the response to the enrichment call, which arrives paired with a string. The mapper
 * reads the body once and completes the session action with the end time and HTTP status. It then
 * queues that action and reports it under "dat_token". On status 200 it parses the body into
 * NetworkDetailsError and sets the network-details flag; any other status becomes a service
 * exception. The result is returned as an Observable so the mapper can sit in a flatMap.
 */
package dat.session;

import android.util.Pair;

import app.dat.BaseDatManager;
import app.rem.RemReporter;

import com.google.gson.GsonBuilder;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import dat.session.network.details.NetworkDetailsError;

import exception.factory.ExceptionFactory;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Objects;

import okhttp3.Response;

public final class NetworkDetailsMapper implements Function {
    public final TokenFetchOperation session;
    public final SessionAction.Builder builder;

    public NetworkDetailsMapper(TokenFetchOperation tokenFetchOperation, SessionAction.Builder builder) {
        this.session = tokenFetchOperation;
        this.builder = builder;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException, IOException {
        Observable observable;
        BaseDatManager operation = this.session;
        SessionAction.Builder actionBuilder = this.builder;
        Pair pair = (Pair) obj;
        Objects.requireNonNull(operation);
        // pair.second holds the HTTP response; pair.first is a string passed on unchanged to the
        // response report.
        Response httpResponse = (Response) pair.second;
        int statusCode = httpResponse.code();
        // An OkHttp body can be read only once, so this single string is reused for both the
        // report and the parsing.
        String responseBody = httpResponse.body().string();
        // The action is completed and recorded before the status is checked, so failed calls are
        // reported as well as successful ones.
        actionBuilder.putTime("apiEndTime", operation.networkTime.currentTime());
        actionBuilder.put("apiHttpStatus", String.valueOf(statusCode));
        SessionAction responseAction = RemReporter.buildResponseAction(actionBuilder, responseBody, (String) pair.first, operation.networkTime.currentTime(), httpResponse.request().url().toString(), "dat_token");
        operation.pendingSessionActions.add(responseAction);
        RemReporter.recordAction(operation.context, responseAction, "dat_token");
        if (statusCode == 200) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Only fields that carry @Expose are filled from the JSON; all other fields keep their
            // defaults.
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            Object parsed = gsonBuilder.create().fromJson(responseBody, (Type) NetworkDetailsError.class);
            // For a non-primitive class, Primitives.wrap returns the class itself, so this is a
            // checked cast of the parsed object.
            NetworkDetailsError networkDetails = (NetworkDetailsError) com.google.gson.internal.Primitives.wrap(NetworkDetailsError.class).cast(parsed);
            // The network-details flag is written only on the 200 path.
            operation.prefs.writeBoolean("com.valsaro.datsdk_setNetworkDetails", true);
            Object[] logArgs = new Object[1];
            // A body that is empty or the literal "null" makes fromJson return null, and this
            // check then throws a NullPointerException.
            Objects.requireNonNull(networkDetails);
            logArgs[0] = "NetworkDetails{errorCode='null', errorDescription='null', status=0}";
            AsdkLog.d("NetworkDetails result %s", logArgs);
            observable = Observable.just(networkDetails);
        } else {
            // This mapper uses ExceptionCode.get rather than fromCode; for example, a 404 becomes
            // ExceptionCode.get("404").
            ASDKException serviceException = ExceptionFactory.getInstance().createServiceException(ExceptionCode.get(String.valueOf(statusCode)), httpResponse.message());
            observable = Observable.error(serviceException);
        }
        return observable;
    }
}
