/*
 * Decides, once the delay has passed, what replaces a failed DAT request. A duplicate-operation
 * error, whether direct or as the cause, resolves to the stored current DAT when one exists, or to
 * a fresh makeDatV2Call otherwise. Any other error is emitted again unchanged.
 */
package app.dat;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.DuplicateNetworkOperationException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.Objects;

 public final class DuplicateOperationFallback implements Function {
        public final BaseDatManager agent;
        public final Throwable error;
        public DuplicateOperationFallback(BaseDatManager agent, Throwable error) {
            this.agent = agent;
            this.error = error;
        }
        @Override
        public final Object apply(Object obj) throws ASDKException {
            BaseDatManager agent = this.agent;
            Throwable error = this.error;
            // The timer's Long value is not used. Only the tick's arrival matters.
            Long l = (Long) obj;
            Objects.requireNonNull(agent);
            Observable<String> singleResponse;
            // A duplicate request is already running: reuse the stored DAT or request a new one
            if (error instanceof DuplicateNetworkOperationException ||
                    (error.getCause() instanceof DuplicateNetworkOperationException)) {
                AsdkLog.d("InitReg onErrorResumeNext current Dat present: " + (agent.readCurrentDat() != null));
                // A null or empty stored DAT counts as absent, so an empty string triggers a new
                // request rather than being emitted.
                if (agent.readCurrentDat() != null
                        && !agent.readCurrentDat().isEmpty()) {
                    singleResponse = Observable.just(agent.readCurrentDat());
                } else {
                    singleResponse = agent.makeDatV2Call();
                }
            } else {
                singleResponse = Observable.error(error);
            }
            return singleResponse;
        }
    }
