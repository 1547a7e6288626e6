/*
 * Rx error callback that forwards a failure to DatSdkAgentImpl.handleDatError with the retry count
 * and response captured when the consumer was built, so the handler gets those values as they were
 * at construction, not when the error arrives.
 */
package app.dat;

import dat.session.response.DatResponse;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import io.reactivex.functions.Consumer;

/**
 * The consumer for handing DAT errors to the agent
 */
public final class DatErrorConsumer
            implements Consumer<Throwable> {
    public final DatSdkAgentImpl datSdkAgent;
    public final int retryCount;
    public final DatResponse datResult;

    public DatErrorConsumer(DatSdkAgentImpl datSdkAgent, int retryCount, DatResponse datResult) {
            this.datSdkAgent = datSdkAgent;
            this.retryCount = retryCount;
            this.datResult = datResult;
    }

    @Override
    public final void accept(Throwable t) throws ASDKException {
            this.datSdkAgent.handleDatError(t, this.retryCount, this.datResult);
    }
}
