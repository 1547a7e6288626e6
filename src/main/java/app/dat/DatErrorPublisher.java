/*
 * Rx error callback that turns a failure into an error DatResponse via ChartRenderer.toDatError
 * and pushes that one response to the agent's four subjects, so subscribers of each DAT stream
 * learn of it.
 */
package app.dat;

import app.util.ChartRenderer;
import dat.session.response.DatResponse;

import com.valsaro.datsdk.DatSdkAgentImpl;

import io.reactivex.functions.Consumer;

/**
 * The publisher for DAT errors on failure
 */
public final class DatErrorPublisher implements Consumer<Throwable> {
    public final DatSdkAgentImpl datSdkAgent;

    public DatErrorPublisher(DatSdkAgentImpl datSdkAgent) {
        this.datSdkAgent = datSdkAgent;
    }

    @Override
    public final void accept(Throwable t) {
            DatResponse datResponse = new DatResponse(ChartRenderer.toDatError(t));
            // Emitting onNext rather than onError keeps each subject open for later tokens.
            this.datSdkAgent.datTokenSubject.onNext(datResponse);
            this.datSdkAgent.allDatSubject.onNext(datResponse);
            this.datSdkAgent.enrichedDatSubject.onNext(datResponse);
            this.datSdkAgent.lDatSubject.onNext(datResponse);
    }
}
