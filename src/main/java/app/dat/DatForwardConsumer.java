/*
 * Passes each DatResponse it receives, unchanged, to the agent's akaDatSubject. Any item of
 * another type fails the cast with ClassCastException.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;

import dat.session.response.DatResponse;

import io.reactivex.functions.Consumer;

public final class DatForwardConsumer implements Consumer {
    public final DatSdkAgentImpl agent;
    public DatForwardConsumer(DatSdkAgentImpl agent) {this.agent = agent;}
    @Override
    public final void accept(Object obj) {
        DatResponse datResponse = (DatResponse) obj;
        agent.akaDatSubject.onNext(datResponse);
    }
}
