package dat.session

import com.valsaro.datsdk.kiss.ResultStatus
import com.valsaro.datsdk.networkauth.events.NetworkTokenReady
import com.valsaro.datsdk.networkauth.models.NetworkAuthToken
import dat.session.flow.broadcastTo

/**
 * The last step: the authorization request the steps before put together becomes the network
 * authentication token, broadcast to the caller.
 */
internal class NetworkTokenReadyOp : BaseOperation() {
    override fun execute(opData: HashMap<String, Any?>): ResultStatus {
        super.execute(opData)
        @Suppress("UNCHECKED_CAST")
        val request = opData["network_auth_request"] as Map<String, String>
        val token = NetworkAuthToken(request["authorizationCode"]!!, request["trans_id"]!!, request)
        handler?.broadcastTo(NetworkTokenReady(token = token))
        return ResultStatus.Success
    }
}
