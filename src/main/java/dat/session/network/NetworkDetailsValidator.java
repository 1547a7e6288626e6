/*
 * Gate at the start of a Single chain that emits the request only when it has a non-empty transId
 * and publicKey and a context is present. Because the exceptions are thrown inside subscribe, the
 * Single reports them through onError.
 */
package dat.session.network;

import android.content.Context;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;

import dat.session.network.details.NetworkDetailsRequest;

import exception.factory.ExceptionFactory;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class NetworkDetailsValidator implements SingleOnSubscribe {

    public final NetworkDetailsRequest details;
    public final Context context;

    public NetworkDetailsValidator(NetworkDetailsRequest networkDetails, Context applicationContext) {
        this.details = networkDetails;
        this.context = applicationContext;
    }

    @Override
    public final void subscribe(SingleEmitter emitter) throws ASDKException {
        NetworkDetailsRequest request = this.details;
        Context context = this.context;

        // For example, a request with transId "t1" and publicKey "" fails, and so does a null
        // request.
        boolean valid = request != null &&
                request.transId != null && !request.transId.isEmpty() &&
                request.publicKey != null && !request.publicKey.isEmpty();

        // The request is checked before the context, so when both are missing the error is
        // INVALID_ARGUMENTS.
        if (!valid)
            throw ExceptionFactory.getInstance().createCustomException(
                    ExceptionCode.INVALID_ARGUMENTS,
                    "request is invalid");
        if (context == null)
            throw ExceptionFactory.getInstance().createCustomException(
                    ExceptionCode.MISSING_APPLICATION_CONTEXT,
                    "Application context is required");

        emitter.onSuccess(request);
    }
}
