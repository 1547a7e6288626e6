/*
 * Runs as one step that reads its inputs from the shared opData map and writes its results back
 * into it. execute blocks the calling thread until the agent's observable emits its first
 * DatResponse. A null token is recorded as an error code and, when a handler is set, sent as a
 * NetworkTokenReady event.
 */
package dat.session

import com.valsaro.datsdk.DatSdkAgentImpl
import com.valsaro.datsdk.kiss.ResultStatus
import com.valsaro.datsdk.networkauth.events.NetworkTokenReady
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import dat.session.flow.broadcastTo
import dat.session.response.DatResponse
import java.io.IOException

/**
 * Fetches the AKA DAT used for network authentication.
 *
 * Uses the client_id, useExistingDat and oauthParams op data and shares the AKA DAT
 * as aka_dat_string. When no AKA DAT is returned, the operation fails with NO_AKA_TOKEN.
 */
class FetchAkaDatOp(private val datSdkAgent: DatSdkAgentImpl) : BaseOperation() {

    @Throws(ASDKException::class, IOException::class)
    override fun execute(opData: HashMap<String, Any?>): ResultStatus {
        super.execute(opData)

        // These unchecked casts throw at runtime when an entry is missing or holds another type,
        // so the earlier steps must fill all three keys.
        val clientId = opData["client_id"] as String
        val useExistingDat: Boolean = opData["useExistingDat"] as Boolean
        val oauthParams: HashMap<String, String> = opData["oauthParams"] as HashMap<String, String>
        val future = datSdkAgent.fetchAkaDatForNetworkAuth(clientId, useExistingDat, oauthParams)

        // RxJava's blockingFirst rethrows an error from the observable and throws
        // NoSuchElementException if it completes without emitting.
        val datResponse: DatResponse = future.blockingFirst()
        val akaDat = datResponse.datToken

        akaDat?.let { it ->
            AsdkLog.d("Share AKA Dat")
            opData["aka_dat_string"] = it
            return ResultStatus.Success
        }
        ?: kotlin.run {
            val exceptionCode = ExceptionCode.NO_AKA_TOKEN
            // The error code stays in opData so later steps can read why this step failed.
            opData["error_code"] = exceptionCode.errorCode
            val throwable = CustomException.NoAkaTokenException(exceptionCode.errorCode, exceptionCode.errorDescription)

            // With no handler the step still fails, but no event is sent.
            handler?.let { it ->
                it.broadcastTo(NetworkTokenReady(exception = throwable)
                )
            }

            return ResultStatus.Failed
        }
    }
}
