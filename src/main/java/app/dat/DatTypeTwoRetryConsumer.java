/*
 * Discards its input and calls scheduleDatRefresh(2) on the agent, as DatTypeTwoConsumer does. An
 * ASDKException from that call propagates.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import io.reactivex.functions.Consumer;

public final class DatTypeTwoRetryConsumer implements Consumer {
    public final DatSdkAgentImpl agent;
    public DatTypeTwoRetryConsumer(DatSdkAgentImpl agent) { this.agent = agent;}
    @Override
    public final void accept(Object obj) throws ASDKException {
        agent.scheduleDatRefresh(2);
    }
}
