/*
 * Supplies a Single holding the DatSdkAgentImpl built from the refresh worker's input data. The
 * work runs on subscription: Environment, ClientId and TransactionId are read from getInputData(),
 * passed with the shared context to getInstance, and the agent is emitted as the single success
 * value.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.datsdk.RefreshDatRxWorker;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public class DatSdkInstanceSubscriber implements SingleOnSubscribe<DatSdkAgentImpl> {
    public final RefreshDatRxWorker.RefreshTask worker;

    public DatSdkInstanceSubscriber(RefreshDatRxWorker.RefreshTask worker) {
        this.worker = worker;
    }

    @Override
    public void subscribe(SingleEmitter<DatSdkAgentImpl> emitter) throws Exception {
        AsdkLog.d("RefreshDatWorker subscribed for SingleEmitter<DatSdkAgentImpl>");

        // On failure the error is logged and passed to the emitter, so subscribers are notified.
        try {
            // Each key's string is passed as read. An Exception from the reads or from getInstance
            // means onSuccess is never reached.
            emitter.onSuccess(
                    DatSdkAgentImpl.getInstance(
                            AsdkContextProvider.context,
                            worker.refreshWorker.getInputData().getString("Environment"),
                            worker.refreshWorker.getInputData().getString("ClientId"),
                            worker.refreshWorker.getInputData().getString("TransactionId")
                    ));
        } catch (Exception err) {
            AsdkLog.e(err);
            emitter.onError(err);
        }
    }
}
