/*
 * Maps the DatSdkAgentImpl to a Single holding the next DAT for the type named in the refresh
 * worker's input. When DatType is absent it falls back to the agent's getDatType().
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.datsdk.RefreshDatRxWorker;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Function;

public class RefreshDatTokenFunction implements Function {
    public final RefreshDatRxWorker.RefreshTask worker;

    public RefreshDatTokenFunction(RefreshDatRxWorker.RefreshTask worker) {
        this.worker = worker;
    }

    @Override
    public Object apply(Object o) throws Exception {
        DatSdkAgentImpl commonSdkInitializer = (DatSdkAgentImpl) o;
        final int datType = worker.refreshWorker.getInputData().getInt(
                "DatType", commonSdkInitializer.getDatType());

        AsdkLog.d("RefreshDatWorker : Refresh Dat Token for datType: " + datType);

        if (datType == 3) {
            // Request a new type 3 DAT and forward its result to the type 3 subject
            commonSdkInitializer.disposables.add(commonSdkInitializer.akaProvider
                            .fetchDat(true)
                            .doOnNext(new DatTypeThreeConsumer(commonSdkInitializer))
                            .subscribe(new DatForwardFourConsumer(commonSdkInitializer), new DatErrorForwarder(commonSdkInitializer))
            );

            // take(1).singleOrError() succeeds with the first response the subject emits after
            // subscription. A fetch failure forwarded by DatErrorForwarder therefore arrives as a
            // successful DatResponse value, not as an error.
            return commonSdkInitializer.akaDatSubject.take(1L).singleOrError();
        } else if (datType == 2) {
            return commonSdkInitializer.getDat().take(1L).singleOrError();
        } else {
            return commonSdkInitializer.getDat().take(1L).singleOrError();
        }
    }
}
