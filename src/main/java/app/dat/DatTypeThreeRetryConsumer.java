/*
 * Discards its input and requests scheduleDatRefresh(3) on the agent, the same call
 * DatTypeThreeConsumer makes. An ASDKException from that call propagates.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import io.reactivex.functions.Consumer;

public final class DatTypeThreeRetryConsumer implements Consumer {
    public final DatSdkAgentImpl agent;
    public DatTypeThreeRetryConsumer(DatSdkAgentImpl agent) { this.agent = agent; }
    @Override
    public final void accept(Object obj) throws ASDKException {
        agent.scheduleDatRefresh(3);
    }
}
