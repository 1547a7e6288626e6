/*
 * Maps a network-details request to the result of validating and saving it. The request is wrapped
 * in a Single created by NetworkDetailsValidator with the operation's context. Each value is
 * logged, saved through SaveNetworkDetails with a fresh NetworkSaveContext, and then logged as an
 * error or a success. The mapper blocks its calling thread until the chain emits, then returns the
 * value as a Pair.
 */
package dat.session;

import android.content.Context;
import android.util.Pair;

import app.dat.BaseDatManager;

import dat.session.network.NetworkDetailsValidator;
import dat.session.network.NetworkSaveContext;
import dat.session.network.RequestLogger;
import dat.session.network.SaveErrorLogger;
import dat.session.network.SaveNetworkDetails;
import dat.session.network.SaveSuccessLogger;
import dat.session.network.details.NetworkDetailsRequest;

import io.reactivex.Single;
import io.reactivex.functions.Function;

public final class DatEnrichmentMapper implements Function {
    public final TokenFetchOperation session;

    public DatEnrichmentMapper(TokenFetchOperation tokenFetchOperation) {
        this.session = tokenFetchOperation;
    }

    @Override
    public final Object apply(Object obj) {
        BaseDatManager operation = this.session;
        NetworkDetailsRequest request = (NetworkDetailsRequest) obj;
        // A new save context per call keeps state from being shared between separate requests.
        NetworkSaveContext saveContext = new NetworkSaveContext();
        Context context = operation.context;
        NetworkDetailsValidator validator = new NetworkDetailsValidator(request, context);
        Single create = Single.create(validator);
        Single single = create.doOnSuccess(RequestLogger.instance).flatMap(new SaveNetworkDetails(saveContext));
        Single withErrorLogging = single.doOnError(SaveErrorLogger.instance);
        // A failure in validation or saving is logged first; blockingFirst then rethrows it, so
        // the error leaves apply instead of being turned into a value.
        Single result = withErrorLogging.doOnSuccess(SaveSuccessLogger.instance);
        // runs the chain as an observable and waits for its value
        return (Pair) result.toObservable()
                .blockingFirst();
    }
}
