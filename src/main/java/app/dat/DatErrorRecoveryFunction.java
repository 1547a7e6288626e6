/*
 * Maps each failure of a DAT request to a replacement Observable. A duplicate-operation error,
 * whether direct or as the cause, becomes an empty Observable that completes without a value. A
 * BadRequestException whose message names RECORD_NOT_FOUND or DECRYPT_ERROR is handled separately,
 * and any other error is re-emitted unchanged.
 */
package app.dat;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.DuplicateNetworkOperationException;
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException.BadRequestException;
import com.valsaro.popsigning.DHKeyPairHelper;

import f.g.b.request.AppConfig;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class DatErrorRecoveryFunction implements Function {
    public final BaseDatManager agent;
    public DatErrorRecoveryFunction(BaseDatManager agent) {this.agent = agent; }
    @Override
    public final Object apply(Object obj) throws ASDKException, JSONException {
        BaseDatManager agent = this.agent;
        Throwable error = (Throwable) obj;
        Objects.requireNonNull(agent);
        Observable<Object> singleResponse;
        if (!(error instanceof DuplicateNetworkOperationException)
                && !(error.getCause() instanceof DuplicateNetworkOperationException)) {
            if (error instanceof BadRequestException && error.getMessage() != null
                    && error.getMessage().contains("error_code")) {
                // JSONException escapes apply if the message contains error_code but is not a JSON
                // object with a top-level error_code key.
                String errCode = new JSONObject(error.getMessage()).getString("error_code");
                // The server cannot use the stored keys: reset the key exchange and retry once
                if (errCode.contains("RECORD_NOT_FOUND") || errCode.contains("DECRYPT_ERROR")) {
                    // The encoded public key is captured before clearDHKeyPair runs. The server
                    // key and all DATs are dropped on every matching error, whether or not a retry
                    // follows.
                    AppConfig.instance.addDeviceUrl = DHKeyPairHelper.INSTANCE.encodeDHPublicKey("NODE_JS_COMPATIBLE");
                    DHKeyPairHelper.INSTANCE.clearDHKeyPair();
                    agent.prefs.remove("com.valsaro.datsdk_server_pub_key");
                    agent.prefs.clearAllDats();
                    // retryCount is static, so all BaseDatManager instances share it. At 0 it
                    // becomes 1 and the DH call replaces the error. At 1 or more there is no
                    // retry.
                    if (BaseDatManager.retryCount < 1) {
                        BaseDatManager.retryCount++;
                        return agent.makeDhDatCall();
                    } else if (error instanceof ASDKException && error.getMessage() != null && error.getMessage().contains("error_description")) {
                        // With retries used up, a message that also carries error_description is
                        // re-emitted as a new ASDKException with the old code and only that
                        // description. Otherwise control falls through and the original error is
                        // re-emitted.
                        String desc = new JSONObject(error.getMessage()).getString("error_description");
                        ASDKException e = new ASDKException(
                                ((com.valsaro.exceptionhandlersdk.exception.ASDKException) error).getCode(), desc);
                        return Observable.error(e);
                    }
                }
            }
            singleResponse = Observable.error(error);
        } else {
            singleResponse = Observable.empty();
        }
        return singleResponse;
    }
}
