/*
 * Success consumer for a dat token request: it stamps the end time and status 200 onto the shared
 * builder, adds the built action to the owner's pending list and records it under "dat_token".
 */
package dat.session;

import app.rem.RemReporter;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import io.reactivex.functions.Consumer;

/**
 * Consumer that persists Session action and records it for reporting
 */
public final class SessionActionSuccessHandler implements Consumer {

    public final SessionAction.Builder actionBuilder;
    public final DatTokenProvider owner;

    public SessionActionSuccessHandler(SessionAction.Builder sessionActionBuilder, DatTokenProvider owner) {
        this.actionBuilder=  sessionActionBuilder;
        this.owner = owner;
    }

    @Override
    public final void accept(final Object response) throws ASDKException{
        actionBuilder.putTime("apiEndTime", owner.networkTime.getCachedTime());
        // The status is fixed at 200; the response object itself is never inspected.
        actionBuilder.put("apiHttpStatus", "200");

        SessionAction action = new SessionAction(actionBuilder);
        owner.pendingSessionActions.add(action);
        RemReporter.recordAction(owner.context, action, "dat_token");
    }
}
