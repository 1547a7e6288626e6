/*
 * The error consumer for the token request stream; it completes the call's SessionAction and
 * records it. accept takes the HTTP status and description from an ASDKException and stamps the
 * end time from the owner's cached network time. It stores the error class name and description
 * under apiResponseBody, clears the owner's pending actions and records the action under
 * "dat_token".
 */
package dat.session;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import app.rem.RemReporter;

import io.reactivex.functions.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionErrorHandler implements Consumer<Throwable> {
    public final SessionAction.Builder callSessionActionBuilder;
    public final DatTokenProvider owner;

    public SessionErrorHandler(SessionAction.Builder callSessionActionBuilder, DatTokenProvider owner) {
        this.callSessionActionBuilder = callSessionActionBuilder;
        this.owner = owner;
    }

    @Override
    public final void accept(Throwable error) throws ASDKException, JSONException {
        SessionAction.Builder builder = callSessionActionBuilder;
        DatTokenProvider owner = this.owner;

        // Both stay empty for any throwable that is not an ASDKException, and then only the error
        // class name carries information.
        String httpstatus = "";
        String errorDescription = "";

        if (error instanceof ASDKException) {
            httpstatus = ((ASDKException)error).getCode();
            errorDescription = ((ASDKException)error).getMessage();
            if (errorDescription != null) {
                // Only messages containing "error_description" are parsed as JSON; a message that
                // mentions it without being valid JSON is reported as it is.
                if (errorDescription.contains("error_description")) {
                    try {
                        JSONObject jsonObject = new JSONObject(errorDescription);
                        // For example, a message {"error_description":"bad token"} is reported as
                        // just bad token. If the key is missing, getString throws JSONException
                        // and the raw message is kept.
                        errorDescription = jsonObject.getString("error_description");
                    } catch (JSONException ignored) {
                        // Keep the raw message as the description.
                    }
                }
            }
        }

        builder.putTime("apiEndTime", owner.networkTime.getCachedTime());
        builder.put("apiHttpStatus", httpstatus);
        builder.putNested("apiResponseBody", "errorCode", error.getClass().getSimpleName());
        builder.putNested("apiResponseBody", "errorDescription", errorDescription);
        owner.pendingSessionActions.clear();
        RemReporter.recordAction(owner.context, new SessionAction(builder), "dat_token");
    }
}
