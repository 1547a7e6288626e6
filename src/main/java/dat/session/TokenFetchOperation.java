/*
 * Fetches an enriched DAT token through the base manager, declaring DAT type 2 and its own token
 * key. Its V2 call runs an enrichment request and a network-details step before the base manager's
 * call, and only when LTE is available and the SIM is ready.
 */
package dat.session;

import android.content.Context;

import app.dat.BaseDatManager;
import app.util.ChartRenderer;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import exception.factory.ExceptionFactory;
import io.reactivex.Observable;

public class TokenFetchOperation extends BaseDatManager {

    public TokenFetchOperation(Context context, String clientId, String transId, String callerId) throws ASDKException {
        super(context, clientId, transId, callerId);
    }

    @Override
    public int getDatType() {
        return 2;
    }

    @Override
    public String getDatTokenKey() {
        return "com.valsaro.datsdk_EnrichedToken";
    }

    @Override
    public Observable<String> makeDatV2Call() {

        if (!(ChartRenderer.isLteAvailable(context) && ChartRenderer.isSimReady(context))) {
            //Proceed only when SIM is ready and LTE is available
            ExceptionCode code = ExceptionCode.NO_LTE_NETWORK;
            return Observable.error(ExceptionFactory.getInstance().createCustomException(code, code.getErrorDescription()));

        }


        // One builder is shared by the request stage and the network-details stage. Errors from
        // those stages pass through DuplicateOperationErrorMapper before the base call runs, and
        // the last mapper turns a duplicate-operation error from any stage into empty completion.
        SessionAction.Builder sessionActionBuilder = new SessionAction.Builder();
        return Observable.create(new EnrichmentRequestOnSubscribe(this, sessionActionBuilder))
                .map(new DatEnrichmentMapper(this))
                .flatMap(new NetworkDetailsMapper(this, sessionActionBuilder))
                .onErrorResumeNext(DuplicateOperationErrorMapper.INSTANCE)
                .flatMap(response -> super.makeDatV2Call())
                .onErrorResumeNext(new DuplicateErrorMapper()); //catching and ignoring Duplicate Operation exceptions
    }
}
