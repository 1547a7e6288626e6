/*
 * Side-effect consumer that logs a NetworkDetailsRequest at debug level twice, first through
 * toString and then as its exposed-field JSON.
 */
package dat.session.network;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import dat.session.network.details.NetworkDetailsRequest;

import io.reactivex.functions.Consumer;

public final class RequestLogger implements Consumer {
    public static final RequestLogger instance = new RequestLogger();

    @Override
    public final void accept(Object s) {
        // The cast fails for any other type of value.
        NetworkDetailsRequest request = (NetworkDetailsRequest) s;
        AsdkLog.d("request received: " + request);
        AsdkLog.d(request.toJson());
    }
}
