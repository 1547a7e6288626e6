/*
 * Builds the request for network authentication and stores it in opData under
 * network_auth_request. The device public key is PEM-encoded to form the App's cnf value. An empty
 * encoding blocks the request. Device fields come from the context and from opData entries left by
 * earlier steps.
 */
package dat.session

import android.content.Context
import app.device.getDeviceId
import com.valsaro.datsdk.kiss.ResultStatus
import com.valsaro.datsdk.networkauth.events.NetworkTokenReady
import com.valsaro.datsdk.networkauth.models.App
import com.valsaro.datsdk.networkauth.models.Device
import com.valsaro.datsdk.networkauth.models.NDASAuthenticateRequestV1
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.system.SystemException
import com.valsaro.popsigning.CryptoUtils
import com.valsaro.popsigning.RsaKeyPairHelper
import dat.session.flow.broadcastTo
import java.io.IOException

/**
 * Creates the network auth request object from the device info (id, network type, IMSI, IMEI),
 * the app info (push token, device public key) and the oauth params.
 */
class NetworkAuthRequestOp(private val context: Context) : BaseOperation() {
    @Throws(ASDKException::class, IOException::class)
    override fun execute(opData: HashMap<String, Any?>): ResultStatus {
        super.execute(opData)

        val popPublicKeyEncoded = CryptoUtils.publicKeyToPem(RsaKeyPairHelper.getDevicePublicKey())
        var app: App? = null
        if (popPublicKeyEncoded.isNotEmpty()) {
            // push_token may be missing or null, because it is cast to a nullable String.
            app = App(pushToken = opData["push_token"] as String?, cnf = popPublicKeyEncoded)
        } else {
            // With no handler the failure is silent here, but the step still fails below with
            // NULL_VALUE.
            handler?.let { it ->
                val exception = SystemException.NullPointer(
                    ExceptionCode.NULL_VALUE.errorCode,
                    "cnf is null"
                )
                it.broadcastTo(NetworkTokenReady(exception = exception)
                )
            }
        }

        // app is non-null only when the key encoded to a non-empty string, so this block runs only
        // on that path.
        app?.let {
            // network_type, imsi and imei must be present non-null strings, or the casts throw.
            val device = Device(
                il4NetId = getDeviceId(context),
                il4NetType = opData["network_type"] as String,
                imsi = opData["imsi"] as String,
                imei = opData["imei"] as String
            )
            val oauthParams:  HashMap<String, String> = opData["oauthParams"] as HashMap<String, String>

            val ndasRequest = NDASAuthenticateRequestV1(device, it, oauthParams)
            opData["network_auth_request"] = ndasRequest
            return ResultStatus.Success
        }

        // Reached only when the public key encoding was empty.
        opData["error_code"] = ExceptionCode.NULL_VALUE.errorCode
        return ResultStatus.Failed
    }
}
