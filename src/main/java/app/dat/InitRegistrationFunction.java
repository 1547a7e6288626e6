/*
 * Handles the reply to the init registration request, passed in as a pair of a string and an
 * OkHttp Response. The end time and status go on the session builder, which becomes a
 * SessionAction queued on the agent and recorded for reporting. A 200 reply stores the server's
 * DAT_PK and the device DH public key in prefs, then continues with makeDatV2Call. Any other
 * status becomes a service error.
 */
package app.dat;

import android.util.Pair;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;

import exception.factory.ExceptionFactory;
import app.rem.RemReporter;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class InitRegistrationFunction implements Function {
    public final BaseDatManager agent;
    public final SessionAction.Builder sessionBuilder;
    public final String devicePubKey;
    public InitRegistrationFunction(BaseDatManager agent, SessionAction.Builder sessionBuilder, String devicePubKey) {
        this.agent = agent;
        this.sessionBuilder = sessionBuilder;
        this.devicePubKey = devicePubKey;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException, IOException, JSONException {
        BaseDatManager agent = this.agent;
        SessionAction.Builder sessionBuilder = this.sessionBuilder;
        String devicePubKey = this.devicePubKey;
        Pair<String, okhttp3.Response> data = (Pair<String, okhttp3.Response>) obj;
        Observable<String> responseSingle;
        Objects.requireNonNull(agent);
        okhttp3.Response response = data.second;
        int statusCode = response.code();
        // Read once before branching, since an OkHttp body cannot be read again and the text is
        // needed for the session action.
        String respBody = response.body().string();

        sessionBuilder.putTime("apiEndTime", agent.networkTime.currentTime());
        sessionBuilder.put("apiHttpStatus", String.valueOf(statusCode));

        SessionAction sessionAction = RemReporter.buildResponseAction(
                sessionBuilder, respBody, data.first, agent.networkTime.currentTime(), "dat/v2/initRegistration", "dat_token"
        );
        agent.pendingSessionActions.add(sessionAction);
        RemReporter.recordAction(agent.context, sessionAction, "dat_token");

        if (statusCode == 200) {
            // A 200 body that is not JSON or lacks DAT_PK throws JSONException out of apply before
            // either key is written.
            JSONObject jsonObject = new JSONObject(respBody);
            agent.prefs.writeString("com.valsaro.datsdk_server_pub_key",
                    jsonObject.getString("DAT_PK"));
            agent.prefs.writeString(
                    "com.valsaro.datsdk_device_pub_key_dh", devicePubKey);
            // Both keys are written before makeDatV2Call is invoked. observeOn moves the
            // downstream work onto singleThreadScheduler.
            responseSingle = agent.makeDatV2Call()
                    .observeOn(agent.singleThreadScheduler);
        } else {
            // Unlike the token call, the message is the HTTP reason phrase from
            // response.message(), not the body.
            ASDKException e = ExceptionFactory.getInstance().createServiceException(
                    ExceptionCode.get(String.valueOf(statusCode)),
                    response.message());
            responseSingle = Observable.error(e);
        }
        return responseSingle;
    }

}
