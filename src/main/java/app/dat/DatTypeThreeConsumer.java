/*
 * Ignores the received item and calls scheduleDatRefresh(3) on the agent. An ASDKException thrown
 * there leaves accept unhandled.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import io.reactivex.functions.Consumer;

public final class DatTypeThreeConsumer implements Consumer {
    public final DatSdkAgentImpl agent;
    public DatTypeThreeConsumer(DatSdkAgentImpl agent) { this.agent = agent; }
    @Override
    public final void accept(Object obj) throws ASDKException {
        agent.scheduleDatRefresh(3);
    }
}
