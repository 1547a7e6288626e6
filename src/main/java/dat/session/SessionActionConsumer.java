/*
 * Completes a session action after a successful token call. It writes the end time and a fixed
 * "200" status into the builder, builds the action, and adds it to the provider's pending list.
 * The action is then reported under "dat_token".
 */
package dat.session;

import app.dat.BaseDatManager;
import app.rem.RemReporter;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import io.reactivex.functions.Consumer;

public final class SessionActionConsumer implements Consumer {
    public final SessionAction.Builder builder;
    public final DatTokenProvider session;

    public SessionActionConsumer(SessionAction.Builder builder, DatTokenProvider datTokenProvider) {
        this.builder = builder;
        this.session = datTokenProvider;
    }

    @Override
    public final void accept(Object obj) throws ASDKException {
        SessionAction.Builder actionBuilder = this.builder;
        BaseDatManager provider = this.session;
        // A value that is not a String fails here with a ClassCastException; otherwise the string
        // is not used further.
        String result = (String) obj;
        actionBuilder.putTime("apiEndTime", provider.networkTime.currentTime());
        // The status is always written as "200", whatever value is received.
        actionBuilder.put("apiHttpStatus", "200");
        SessionAction sessionAction = new SessionAction(actionBuilder);
        provider.pendingSessionActions.add(sessionAction);
        RemReporter.recordAction(provider.context, sessionAction, "dat_token");
    }
}
