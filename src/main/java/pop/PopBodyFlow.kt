/*
 * Builds a JSON token body from each time value emitted by a NetworkTime flow for the
 * time.google.com host and emits it as a string. The iat, exp, ehts and edts fields are taken from
 * the time value and from the PopTokenSigner.
 */
package pop

import com.valsaro.asdkcommons.ntp.NetworkTime
import com.valsaro.asdkcommons.ntp.TimeInfo
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import org.json.JSONObject
import pop2.PopTokenSigner

class PopBodyFlow(private val config: PopTokenSigner) {
    fun toFlow(): Flow<String> = flow {
        NetworkTime.getInstance("time.google.com")
            .flow().collect(PopBodyCollector(config,this))
    }

    class PopBodyCollector(private val config: PopTokenSigner, private val collector : FlowCollector<String>) : FlowCollector<TimeInfo> {
        override suspend fun emit(value: TimeInfo) {
            val timeInfo = value
            val body = JSONObject()
            // Setting IAT and EXP values (in seconds):
            body.put("iat", timeInfo.time / 1000)
            body.put("exp", timeInfo.time / 1000 + config.popTokenTTL)
            // The ehts and edts values are copied from the signer as they are, so the body changes
            // whenever they do.
            body.put("ehts", config.ehts)
            body.put("edts", config.edts)
            AsdkLog.v(
                "Pop Expires on : %s & popTokenTTL: %s",
                body.get("exp"),
                config.popTokenTTL
            )
            val requestBody: String = body.toString()
            // One body string is emitted for every TimeInfo the time flow produces.
            collector.emit(requestBody)
        }
    }
}
