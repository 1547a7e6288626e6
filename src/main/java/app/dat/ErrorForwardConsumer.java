/*
 * Converts each error with ChartRenderer.toAsdkException and emits it, wrapped in a failed
 * DatResponse, on akaDatSubject. Its body matches DatErrorForwarder.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;

import dat.session.response.DatResponse;
import app.util.ChartRenderer;

import io.reactivex.functions.Consumer;

public final class ErrorForwardConsumer implements Consumer {
    public final DatSdkAgentImpl agent;
    public ErrorForwardConsumer(DatSdkAgentImpl agent) {
        this.agent = agent; }
    @Override
    public final void accept(Object obj) {
        agent.akaDatSubject.onNext(new DatResponse(ChartRenderer.toAsdkException((Throwable) obj)));
    }
}
