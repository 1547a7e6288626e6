/*
 * Error consumer for a dat token request. It fills the shared session action builder with the end
 * time, status, error class name and description, empties the owner's pending action list and
 * records the failed action under "dat_token". Unlike the success handler, it does not add the
 * failed action to the pending list.
 */
package dat.session;

import app.rem.RemReporter;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import io.reactivex.functions.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumer that records a failed Session action for reporting and drops pending actions
 */
public final class SessionActionErrorHandler implements Consumer {

    public final SessionAction.Builder actionBuilder;
    public final DatTokenProvider owner;

    public SessionActionErrorHandler (SessionAction.Builder sessionActionBuilder, DatTokenProvider owner) {
        this.actionBuilder = sessionActionBuilder;
        this.owner = owner;
    }

    @Override
    public final void accept(final Object error) throws ASDKException, JSONException {
        Throwable throwable = (Throwable) error;

        // Throwables that are not ASDKException leave both the status and the description empty.
        String statusCode = "";
        String errorDescription = "";

        if (throwable instanceof ASDKException) {
            ASDKException exception = (ASDKException) throwable;
            statusCode = exception.getCode();

            errorDescription = exception.getMessage();
            // A message containing "error_description" is parsed as JSON; if it is not valid JSON,
            // the raw message is reported instead.
            if (errorDescription != null && errorDescription.contains("error_description")) {
                // e.g. the message {"error_description":"bad grant"} is reported as bad grant.
                try {
                    errorDescription = new JSONObject(errorDescription).getString("error_description");
                } catch (JSONException ignored) {
                    // keep the raw message
                }
            }
        }

        // The end time comes from the owner's cached network time, not from the device clock.
        actionBuilder.putTime("apiEndTime", owner.networkTime.getCachedTime());
        actionBuilder.put("apiHttpStatus", statusCode);
        // errorCode holds the exception's simple class name, not its code; the code goes to
        // apiHttpStatus.
        actionBuilder.putNested("apiResponseBody", "errorCode", throwable.getClass().getSimpleName());
        actionBuilder.putNested("apiResponseBody", "errorDescription", errorDescription);

        owner.pendingSessionActions.clear();

        RemReporter.recordAction(owner.context, new SessionAction(actionBuilder), "dat_token");
    }
}
