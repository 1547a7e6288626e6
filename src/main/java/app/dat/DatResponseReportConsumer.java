/*
 * Publishes each DatResponse on the agent's lDatSubject, failed or not. Only when isSuccess() is
 * true is its datToken then saved with storeBackupDat.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;

import dat.session.response.DatResponse;

import io.reactivex.functions.Consumer;

public final class DatResponseReportConsumer implements Consumer {
    public final DatSdkAgentImpl agent;
    public DatResponseReportConsumer(DatSdkAgentImpl agent) { this.agent =agent;}
    @Override
    public final void accept(Object obj) {
        DatResponse dat = (DatResponse) obj;
        agent.lDatSubject.onNext(dat);
        if(dat.isSuccess()){
            agent.storeBackupDat(dat.datToken);
        }
    }
}
