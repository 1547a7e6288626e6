/*
 * Rx success callback that republishes each DatResponse on the agent's datTokenSubject only,
 * unlike DatErrorPublisher, which fans out to four subjects.
 */
package app.dat;

import dat.session.response.DatResponse;

import com.valsaro.datsdk.DatSdkAgentImpl;

import io.reactivex.functions.Consumer;

/**
 * Publishes the received DAT response to the agent's token subject
 */
public final class DatTokenConsumer implements Consumer<DatResponse> {

    public final DatSdkAgentImpl datSdkAgent;

    public DatTokenConsumer(DatSdkAgentImpl datSdkAgent) {
        this.datSdkAgent = datSdkAgent;
    }

    @Override
    public final void accept(DatResponse v) {
        this.datSdkAgent.datTokenSubject.onNext(v);
    }
}
