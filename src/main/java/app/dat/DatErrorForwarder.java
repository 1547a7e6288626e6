/*
 * Turns each error it receives into a failed DatResponse, using ChartRenderer.toAsdkException to
 * convert the Throwable, and pushes it onto the agent's akaDatSubject so the error arrives as a
 * value.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;

import dat.session.response.DatResponse;
import app.util.ChartRenderer;

import io.reactivex.functions.Consumer;

public final class DatErrorForwarder implements Consumer {
    public final DatSdkAgentImpl agent;
    public DatErrorForwarder(DatSdkAgentImpl agent) { this.agent = agent; }
    @Override
    public final void accept(Object obj) {
        agent.akaDatSubject.onNext(new DatResponse(ChartRenderer.toAsdkException((Throwable) obj)));
    }
}
