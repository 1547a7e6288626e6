/*
 * Maps a NetworkDetailsRequest to a Single that POSTs the request's JSON to the enrichment
 * endpoint of the current environment, using the request's own header map. The Single emits a Pair
 * of the sent payload and the response.
 */
package dat.session.network;

import android.util.Pair;

import f.g.b.request.AppConfig;
import dat.session.network.details.NetworkDetailsRequest;

import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.networkhandler.operations.NetworkCallable;

import io.reactivex.functions.Function;

import io.reactivex.Observable;

public final class SaveNetworkDetails implements Function {

    public final NetworkSaveContext context;

    public SaveNetworkDetails(NetworkSaveContext context) {
        this.context = context;
    }

    @Override
    public final Object apply(Object s) throws ASDKException {
        NetworkDetailsRequest request = (NetworkDetailsRequest) s;
        NetworkCallable networkCallable = new NetworkCallable();

        // The JSON is built once, so the Pair carries exactly the body that was sent.
        String payload = request.toJson();
        networkCallable.setName("Save Network Details");
        networkCallable.setPreventDuplicates(true);
        Observable observable = networkCallable
                .setFollowRedirects(true)
                // the enrichment endpoint is called over its configured scheme
                .applyUrl(EnvironmentSdkImpl.INSTANCE
                        .getEnvironmentConfig(AppConfig.instance.environment, "API_DAT_ENRICHMENT"))
                .applyRequestMethod("POST")
                .applyHeaders(request.oauthHeaders)
                .applyPayload(payload)
                .asObservable()
                .map(response -> Pair.create(payload, response));

        // singleOrError emits an error if the network observable completes with no items or emits
        // more than one.
        return observable.singleOrError();
    }
}
