/*
 * A task-chain step that checks connectivity before later steps run. execute first runs the base
 * step, then asks NetworkMonitor whether a network is available. If none is, it builds a
 * NO_NETWORK exception, sends it to the handler inside a NetworkTokenReady event and returns
 * Failed; otherwise it returns Success.
 */
package dat.session;

import android.content.Context;

import com.valsaro.datsdk.kiss.ResultStatus;
import com.valsaro.datsdk.networkauth.events.NetworkTokenReady;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;

import f.g.b.network.NetworkMonitor;
import exception.factory.ExceptionFactory;

import java.io.IOException;
import java.util.HashMap;

/**
 * Fails the task chain when no network is available.
 */
public final class NetworkConnectivityOperation extends BaseOperation {
    public final Context context;

    public NetworkConnectivityOperation(Context context) {
        super();
        this.context = context;
    }

        @Override
        public ResultStatus execute(HashMap<String, Object> opData) throws ASDKException, IOException {
            super.execute(opData);
            ResultStatus resultStatus = ResultStatus.Success;

            // Check network first
            if (!NetworkMonitor.getInstance(context).isNetworkAvailable()) {
                ExceptionCode code = ExceptionCode.NO_NETWORK;
                ASDKException datException = ExceptionFactory.getInstance().createCustomException(
                    code,
                    code.getErrorDescription()
                );
                // TaskOperation.run sets the handler just before execute, and it may be null; in
                // that case the failure is reported only through the returned status.
                EventTypeCallback handler = this.handler;
                if (handler != null) {
                    handler.send(new NetworkTokenReady(null, datException));
                }
                // Failed makes the task chain follow the task's nextOnFailure link.
                resultStatus = ResultStatus.Failed;
            }

            return resultStatus;
        }
}
