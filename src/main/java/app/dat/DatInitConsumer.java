/*
 * Rx success callback that ignores the response contents and asks the agent to schedule the DAT
 * refresh with argument 1 each time a response arrives.
 */
package app.dat;

import dat.session.response.DatResponse;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import io.reactivex.functions.Consumer;

/**
 * The consumer that schedules the refresh work on a DAT response
 */
public final class DatInitConsumer implements Consumer<DatResponse> {

    public final DatSdkAgentImpl datSdkAgent;

    public DatInitConsumer(DatSdkAgentImpl datSdkAgent) {
        this.datSdkAgent = datSdkAgent;
    }

    @Override
    public final void accept(DatResponse datResponse) throws ASDKException {
        datSdkAgent.scheduleDatRefresh(1);
    }

}
