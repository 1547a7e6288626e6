/*
 * Logs the arrival of a DatResponse and publishes it on the agent's datTokenSubject. Only a
 * successful response then has its datToken saved through storeBackupDat, so failed responses
 * still reach subscribers but are not stored.
 */
package app.dat;

import android.util.Log;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import dat.session.response.DatResponse;

import io.reactivex.functions.Consumer;

import java.util.Objects;

public final class DatResponseConsumer implements Consumer {
    public final DatSdkAgentImpl agent;
    public DatResponseConsumer(DatSdkAgentImpl agent) { this.agent = agent; }
    @Override
    public final void accept(Object obj) {
        DatResponse response = (DatResponse) obj;
        Objects.requireNonNull(agent);
        AsdkLog.d("<DDT> datResponse returned.");
        agent.datTokenSubject.onNext(response);
        if(response.isSuccess()){
            Log.d("DatTest", "Send REM Report.");
            agent.storeBackupDat(response.datToken);
        }
    }
}
