/*
 * Turns an authorization code and transaction id held in opData into request parameters for the
 * network auth call. execute copies oauthParams, adds both values and a default acr_values, and
 * stores the result under network_auth_request for the request step. If either value is empty, it
 * records an error code, broadcasts an invalid-argument exception and fails.
 */
package dat.session

import android.content.Context
import com.valsaro.datsdk.kiss.ResultStatus
import com.valsaro.datsdk.networkauth.events.NetworkTokenReady
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import dat.session.flow.broadcastTo
import java.io.IOException

internal class AuthRequestOperation(context: Context) : BaseOperation() {

    @Throws(ASDKException::class, IOException::class)
    override fun execute(opData: HashMap<String, Any?>): ResultStatus {
        super.execute(opData)
        // These casts throw if a key is absent or null, before the emptiness check below is
        // reached.
        val code = opData["authorization_code"] as String
        val tid = opData["sys_txn_id -> transaction_code"] as String

        @Suppress("UNCHECKED_CAST")
        val oauthParams: HashMap<String, String> = opData["oauthParams"] as HashMap<String, String>

        return if (code.isNotEmpty() && tid.isNotEmpty()) {
            // Works on a copy, so the oauthParams map held in opData is left unchanged.
            val requestParams = oauthParams.toMutableMap()
            requestParams["authorizationCode"] =  code
            requestParams["trans_id"] =  tid
            // An acr_values already supplied by the caller is kept, and only a missing one
            // defaults to loa1.
            if (!requestParams.containsKey("acr_values")) {
                requestParams["acr_values"] =  "loa1"
            }

            opData["network_auth_request"] = requestParams

            ResultStatus.Success
        } else {
            val errorCode = ExceptionCode.INVALID_ARGUMENTS
            // The code is stored in opData as well as broadcast, so later readers of opData can
            // see why the step failed.
            opData["error_code"] = errorCode.errorCode

            handler?.broadcastTo(
                NetworkTokenReady(
                    exception = CustomException.InvalidArgumentException(
                    errorCode.errorCode,
                    "authorizationCode and trans_id cannot be empty"
                )
            ))

            ResultStatus.Failed
        }
    }
}
