package com.valsaro.datsdk.networkauth

import android.content.Context
import com.valsaro.commonssdk.Result
import com.valsaro.datsdk.DatSdkAgentImpl
import com.valsaro.datsdk.networkauth.events.NetworkTokenReady
import com.valsaro.datsdk.networkauth.models.NetworkAuthToken
import dat.session.EventTypeCallback
import dat.session.flow.NamedFlow
import kotlinx.coroutines.launch

/**
 * Where the network authentication operations report to: their events arrive on [listener], and
 * each token or failure is published on [resultHolder].
 */
class NetworkAuthenticationSource(val datSdkAgent: DatSdkAgentImpl, val context: Context) {
    val resultHolder = NamedFlow<NetworkAuthToken>("NetworkAuth")
    val listener = EventTypeCallback()

    init {
        resultHolder.scope.launch {
            for (event in listener.channel) {
                if (event is NetworkTokenReady) {
                    val token = event.token
                    resultHolder.channel.emit(
                        if (token != null) Result.Success(token)
                        else Result.Error(event.exception ?: IllegalStateException("no network authentication token"))
                    )
                }
            }
        }
    }
}
