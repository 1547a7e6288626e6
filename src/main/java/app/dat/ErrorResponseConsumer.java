/*
 * Handles a failed enrich call by clearing enrichCallInProgress first, then emitting a failed
 * DatResponse on enrichedDatSubject.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;

import dat.session.response.DatResponse;
import app.util.ChartRenderer;

import io.reactivex.functions.Consumer;

public final class ErrorResponseConsumer implements Consumer {
    public final DatSdkAgentImpl agent;
    public ErrorResponseConsumer(DatSdkAgentImpl agent) { this.agent = agent; }
    @Override
    public final void accept(Object obj) {
        agent.enrichCallInProgress = false;
        // The converted exception's code alone picks the branch. NO_NETWORK is replaced by a new
        // NO_LTE_NETWORK exception with that code's description. Every other code, including null,
        // is passed on as converted.
        ASDKException exception = ChartRenderer.toAsdkException((Throwable) obj);
        // Without a network connection the type 2 DAT reports a missing LTE network
        if (ExceptionCode.NO_NETWORK.getErrorCode().equals(exception.getCode())){
            agent.enrichedDatSubject.onNext(new DatResponse(
                    new com.valsaro.exceptionhandlersdk.exception.ASDKException(
                            ExceptionCode.NO_LTE_NETWORK.getErrorCode(), ExceptionCode.NO_LTE_NETWORK.getErrorDescription())));
        }else {
            agent.enrichedDatSubject.onNext(new DatResponse(ChartRenderer.toAsdkException((Throwable) obj)));
        }
    }
}
