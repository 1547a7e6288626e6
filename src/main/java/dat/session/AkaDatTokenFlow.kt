/*
 * Keeps a failure report for one auth flow and sends it once the flow has produced a result.
 * Construction stores a report marked failed under the flow name. reset reads the shared opData
 * and, only for the network_auth_token flow, looks that stored data back up, builds the final
 * report and submits it with the aka_dat_string value.
 */
package dat.session

import android.content.Context
import app.rem.RemPayload
import app.rem.RemReporter
import com.valsaro.commonssdk.models.RemPrimaryAppParamsDetails
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

internal class AkaDatTokenFlow(
    name: String,
    val context: Context,
    val primaryAppParams: RemPrimaryAppParamsDetails
) : TaskOperation(name) {

    var akaDatString: String? = null

    /**
     * Stores the report as failed up front, so a flow that never reaches reset still has a failure
     * report stored under its name.
     */
    init {
        val payload = RemPayload()
        payload.ssoTtlRemaining = null
        payload.transID = null
        payload.authParams = HashMap(primaryAppParams.oAuthParams)
        payload.flow = primaryAppParams.flowName
        payload.status = "failed"
        payload.systemMessage = null
        payload.userMessage = null
        payload.flowComponent = primaryAppParams.flowComponent
        payload.failureReason = null
        RemReporter.storeReport(context, primaryAppParams.flowName, payload)
    }

    override fun reset() {
        try {
            if (primaryAppParams.flowName == "network_auth_token") {
                // Both cases need aka_dat_string, and either http_code or error_code must also be
                // present. For example, error_code plus aka_dat_string submits the report, but
                // http_code on its own does not.
                if ((opData.containsKey("http_code") &&
                            opData.containsKey("aka_dat_string")) ||
                    (opData.containsKey("error_code") &&
                            opData.containsKey("aka_dat_string"))
                ) {

                    // A missing or non-String value makes this cast throw, which the catch below
                    // logs.
                    akaDatString = opData["aka_dat_string"] as String

                    akaDatString?.let { akaDatString ->

                        val reportData = RemReporter.getReportData(primaryAppParams.flowName)

                        val finalReport = RemReporter.buildReport(context, reportData, primaryAppParams.flowName)

                        RemReporter.submitReport(context, finalReport, akaDatString, primaryAppParams.flowName)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure in the cast, lookup, build or submit is logged and swallowed, so reset
            // never propagates an exception.
            AsdkLog.e(e)
        }
    }

    override fun run() {
        super.run()
    }

}
