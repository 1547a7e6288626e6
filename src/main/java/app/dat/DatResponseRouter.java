/*
 * Dispatches each received DatResponse to the agent's per-type subjects.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;

import dat.session.response.DatResponse;
import app.util.ChartRenderer;

import io.reactivex.functions.Consumer;

import java.util.Objects;

public final class DatResponseRouter implements Consumer {
    public final DatSdkAgentImpl agent;
    public DatResponseRouter(DatSdkAgentImpl agent) { this.agent = agent; }
    @Override
    public final void accept(Object obj) {
        DatResponse datPair = (DatResponse) obj;
        Objects.requireNonNull(agent);
        // Forward to the subject of the response's DAT type, then to the shared one
        int datType = ChartRenderer.datTypeOf(datPair.datToken);
        if (datType != 1) {
            if (datType != 2) {
                if (datType == 3) {
                    agent.akaDatSubject.onNext(datPair);
                }
            } else {
                agent.enrichedDatSubject.onNext(datPair);
            }
        } else {
            agent.lDatSubject.onNext(datPair);
        }

        // Runs after the type branch, so allDatSubject subscribers see the response after the
        // type-specific subscribers do.
        agent.allDatSubject.onNext(datPair);
    }
}
