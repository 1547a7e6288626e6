/*
 * Pipeline step that checks IMSI and then IMEI and, when both are non-empty, stores them under
 * "imsi" and "imei" in the shared operation map. Otherwise it reports a NetworkTokenReady event
 * with no token and a null-value error to the inherited handler, writes a no-carrier-privileges
 * error code into the map and returns Failed.
 */
package dat.session;

import android.content.Context;


import com.valsaro.datsdk.kiss.ResultStatus;
import com.valsaro.datsdk.networkauth.events.NetworkTokenReady;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.system.SystemException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads IMSI and IMEI and stores them in the operation data
 */
public final class ImsiImeiOperation extends BaseOperation {
    public final Context context;

    public ImsiImeiOperation(Context context) {
        super();

        this.context = context;
    }

    @Override
    public ResultStatus execute(HashMap<String, Object> opData) throws ASDKException, IOException {
        super.execute(opData);

        String imsi = DeviceIdentity.getImsi(this.context);
        // A null or empty IMSI fails at once, without reading the IMEI.
        if (imsi == null ? false : imsi.length() > 0) {
            String imei = DeviceIdentity.getImei(this.context);
            // getImei never returns null, so only emptiness needs checking here.
            if (imei.length() > 0) {
                opData.put("imsi", imsi);
                opData.put("imei", imei);
                return ResultStatus.Success;
            } else {
                EventTypeCallback callback = this.handler;
                // The event is sent only when a handler is set, but the error code is written
                // either way.
                if (callback != null) {
                    callback.send(new NetworkTokenReady(null,
                            new SystemException.NullPointer(ExceptionCode.NULL_VALUE.getErrorCode(), "imei is null")));
                }

                opData.put("error_code", ExceptionCode.NO_CARRIER_PRIVILEGES.getErrorCode());
                return ResultStatus.Failed;
            }
        } else {
            EventTypeCallback callback = this.handler;
            if (callback != null) {
                callback.send(new NetworkTokenReady(null,
                            new SystemException.NullPointer(ExceptionCode.NULL_VALUE.getErrorCode(), "imsi is null")));
            }

            opData.put("error_code", ExceptionCode.NO_CARRIER_PRIVILEGES.getErrorCode());
            return ResultStatus.Failed;
        }
    }
}
