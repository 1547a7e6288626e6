/*
 * Handles an enrich call's result. It clears enrichCallInProgress before emitting on
 * enrichedDatSubject, so subscribers reacting to that value already see no call in progress. Only
 * a successful response's token is then stored.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;

import dat.session.response.DatResponse;

import io.reactivex.functions.Consumer;

public final class DatResponseEmitConsumer implements Consumer {
    public final DatSdkAgentImpl agent;
    public DatResponseEmitConsumer(DatSdkAgentImpl agent) {
        this.agent = agent; }
    @Override
    public final void accept(Object obj) {
        DatResponse dat = (DatResponse) obj;
        agent.enrichCallInProgress = false;
        agent.enrichedDatSubject.onNext(dat);
        if(dat.isSuccess()){
            agent.storeBackupDat(dat.datToken);
        }
    }
}
