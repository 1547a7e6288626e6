/*
 * Starts the enrichment call. It writes the API route, the provider name "dat" and the start time
 * into the session-action builder. It then emits one NetworkDetailsRequest that carries the
 * transaction id and the encoded device DH public key. NetworkDetailsMapper later adds apiEndTime
 * and apiHttpStatus to a session-action builder, so the start fields set here belong before those.
 */
package dat.session;

import f.g.b.request.AppConfig;
import app.dat.BaseDatManager;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.popsigning.DHKeyPairHelper;

import dat.session.network.details.NetworkDetailsRequest;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.Objects;

public final class EnrichmentRequestOnSubscribe implements ObservableOnSubscribe {
    public final TokenFetchOperation session;
    public final SessionAction.Builder builder;

    public EnrichmentRequestOnSubscribe(TokenFetchOperation tokenFetchOperation, SessionAction.Builder builder) {
        this.session = tokenFetchOperation;
        this.builder = builder;
    }

    @Override
    public final void subscribe(ObservableEmitter observableEmitter) throws ASDKException {
        BaseDatManager operation = this.session;
        SessionAction.Builder actionBuilder = this.builder;
        Objects.requireNonNull(operation);
        AppConfig appConfig = AppConfig.instance;
        // The route is looked up under API_DAT_ENRICHMENT for the environment currently set in
        // AppConfig.
        actionBuilder.put("apiRoute", EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(appConfig.environment, "API_DAT_ENRICHMENT"));
        actionBuilder.put("apiProvider", "dat");
        // The start time comes from the operation's networkTime source, the same source
        // NetworkDetailsMapper uses for the end time.
        actionBuilder.putTime("apiStartTime", operation.networkTime.currentTime());
        NetworkDetailsRequest networkDetailsRequest = new NetworkDetailsRequest();
        // The request carries the transaction id plus the device public key in NODE_JS_COMPATIBLE
        // encoding, which is the same encoding the token call uses.
        networkDetailsRequest.transId = appConfig.transactionId;
        networkDetailsRequest.publicKey = DHKeyPairHelper.INSTANCE.encodeDHPublicKey("NODE_JS_COMPATIBLE");
        observableEmitter.onNext(networkDetailsRequest);
    }
}
