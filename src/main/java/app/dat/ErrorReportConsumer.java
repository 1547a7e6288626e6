/*
 * Passes each Throwable to the agent's handleDatError together with the values 1 and null. Any
 * ASDKException from that call propagates out of accept.
 */
package app.dat;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import io.reactivex.functions.Consumer;

public final class ErrorReportConsumer implements Consumer {
    public final DatSdkAgentImpl agent;
    public ErrorReportConsumer(DatSdkAgentImpl agent) { this.agent = agent; }
    @Override
    public final void accept(Object obj) throws ASDKException {
        agent.handleDatError((Throwable) obj, 1, null);
    }
}
