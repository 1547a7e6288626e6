/*
 * Handles the reply to the DAT v2 token request, passed in as a pair of a string and an OkHttp
 * Response. The end time and HTTP status go on the session builder, which becomes a SessionAction
 * queued on the agent and recorded for reporting. A 200 reply yields the Device_Details string
 * once it and the RSA public key are written to prefs. Any other status yields a service error.
 */
package app.dat;

import android.util.Pair;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import exception.factory.ExceptionFactory;
import app.rem.RemReporter;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class DatV2CallFunction implements Function {
    public final BaseDatManager agent;
    public final String tag;
    public final SessionAction.Builder sessionBuilder;
    public final String rsaPubKey;
    public DatV2CallFunction(BaseDatManager agent, String tag, SessionAction.Builder sessionBuilder, String rsaPubKey) {
        this.agent = agent;
        this.tag = tag;
        this.sessionBuilder = sessionBuilder;
        this.rsaPubKey = rsaPubKey;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException, IOException, JSONException {
        BaseDatManager agent = this.agent;
        String tag = this.tag;
        SessionAction.Builder sessionBuilder = this.sessionBuilder;
        String rsaPubKey = this.rsaPubKey;
        Pair<String, okhttp3.Response> data = (Pair<String, okhttp3.Response>) obj;
        Observable<String> singleResponse;
        Objects.requireNonNull(agent);
        okhttp3.Response response = data.second;
        int statusCode = response.code();
        // An OkHttp body can be read only once, so it is read here before the status check and
        // reused for reporting and for the error message.
        String respBody = response.body().string();
        AsdkLog.d("makeDatV2Call : %s : DAT response received", tag);

        sessionBuilder.putTime("apiEndTime", agent.networkTime.currentTime());
        sessionBuilder.put("apiHttpStatus", String.valueOf(statusCode));

        SessionAction sessionAction = RemReporter.buildResponseAction(
                sessionBuilder, respBody, data.first, agent.networkTime.currentTime(), "dat/v2/token", "dat_token"
        );
        agent.pendingSessionActions.add(sessionAction);
        RemReporter.recordAction(agent.context, sessionAction, "dat_token");

        if (statusCode == 200) {
            // A 200 body that is not JSON or lacks Device_Details throws JSONException out of
            // apply before anything is written to prefs.
            String devDetails = new JSONObject(respBody).getString("Device_Details");
            AsdkLog.d("Received %s", tag);
            agent.prefs.writeString(agent.getDatTokenKey(), devDetails);
            agent.prefs.writeString(
                    "com.valsaro.datsdk_device_pub_key_rsa", rsaPubKey);
            singleResponse = Observable.just(devDetails);
        } else {
            // The status is looked up through ExceptionCode.get, so a 404 reply looks up "404".
            // The raw body becomes the exception message.
            ASDKException e = ExceptionFactory.getInstance().createServiceException(
                    ExceptionCode.get(String.valueOf(statusCode)), respBody);
            singleResponse = Observable.error(e);
        }
        return singleResponse;
    }

}
