/*
 * Performs the network device authentication POST and maps its response into opData. It serializes
 * network_auth_request, adds the X-DAT header and a PopImpl signature over headers and body, and
 * sends the request through RemNetworkCallable to the environment's API_NETWORK_DEVICE_AUTH URL. A
 * 200 stores the authorization code and transaction id. Any other status stores error_code and
 * broadcasts a service exception. A missing response or body is treated as no network and also
 * reported as a failure.
 */
package dat.session

import android.content.Context
import app.rem.RemReporter
import f.g.b.request.AppConfig
import com.valsaro.commonssdk.utils.AppLocale
import com.valsaro.datsdk.kiss.KissProcessor
import com.valsaro.datsdk.kiss.ResultStatus
import com.valsaro.datsdk.networkauth.events.NetworkTokenReady
import com.valsaro.datsdk.networkauth.models.NDASAuthenticateErrorResponseV1
import com.valsaro.datsdk.networkauth.models.NDASAuthenticateSuccessResponseV1
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.networkhandler.operations.Backoff
import com.valsaro.popsigning.PopImpl
import com.valsaro.remmodule.RemNetworkCallable
import dat.session.flow.broadcastTo
import exception.factory.ExceptionFactory
import java.io.IOException

internal open class NetworkAuthOperation(context: Context) : BaseNetworkOperation(context) {

     @Throws(ASDKException::class, IOException::class)
     override fun execute(opData: HashMap<String, Any?>): ResultStatus {
        super.execute(opData)

        // The same string is both signed and sent as the payload, so the two always match.
        val requestBody = KissProcessor.json.toJson(opData["network_auth_request"])

        val config = AppConfig.instance
        val env = config.environment

        val urlNetDevAuth = EnvironmentSdkImpl.getEnvironmentConfig(env, "API_NETWORK_DEVICE_AUTH")

        // The cast throws if aka_dat_string is missing or null, before any request is made.
        val xDat = opData["aka_dat_string"] as String

        recordApiStart(urlNetDevAuth, "das", getNetworkTimeMillis())

        // The report data stored for the network_auth_token flow is handed to the callable along
        // with the session builder.
        val oldReportData = RemReporter.getReportData("network_auth_token")

        val remNetworkCallable = RemNetworkCallable<okhttp3.Response>(context, sessionActionBuilder, oldReportData)

        val headersData = HashMap<String, String>().apply {
            put("Content-Type", "application/json; charset=utf-8")
            put("Accept", "application/json; charset=utf-8")
            put("accept-language", AppLocale.getLocaleStringForApi(0))
            put("X-DAT", xDat)
        }

        val pop = PopImpl()
        // The signature is computed from the headers set so far and the body, so it has to follow
        // the final put.
        headersData["x-authorization"] = pop.signPostWithPopWithBase64(headersData, requestBody)
        // HTTP response: body holds the body, code the status code
        val response: okhttp3.Response? =
            try {
                remNetworkCallable
                    .applyHeaders(headersData)
                    .applyBackoff(Backoff(3, 0.25))
                    .applyUrl(urlNetDevAuth)
                    .applyRequestMethod("POST")
                    .applyPayload(requestBody)
                    .call() as okhttp3.Response?
            } catch (e: Exception) {
                // Any exception from the call is logged and becomes null, which routes execution
                // to the no-network branch below.
                AsdkLog.e(e)
                null
            }

        // An OkHttp body can be read only once, so it is read into a string here and reused for
        // parsing.
        val body = response?.body?.string()

        return if (response != null && body != null) {
            opData["http_code"] = response.code

            handler?.broadcastTo(StatusEvent(
                    javaClass.name,
                    "status code: ${response.code}"
            ))

            if (response.code == 200) {
                val successResponse: NDASAuthenticateSuccessResponseV1 = KissProcessor.json.fromJson(body, NDASAuthenticateSuccessResponseV1::class.java)
                // These are the keys AuthRequestOperation reads, so that step can build its
                // request from this result.
                opData["authorization_code"] = successResponse.authorization_code

                opData["sys_txn_id -> transaction_code"] = successResponse.sys_txn_id

                ResultStatus.Success
            } else {
                opData["error_code"] = response.code

                val errorResponse: NDASAuthenticateErrorResponseV1 = KissProcessor.json.fromJson(body, NDASAuthenticateErrorResponseV1::class.java)

                // Only a 404 with sys_error_code matching "msisdn_userinfo_tmoid_not_found"
                // (ignoring case) maps to NETWORK_AUTH_NO_PROFILE_FOUND. For example, a 500 looks
                // up ExceptionCode by "500" and falls back to UNKNOWN_OPERATION_FAILURE if there
                // is no match.
                val errorCode = if (response.code == 404 && errorResponse.sys_error_code.equals("msisdn_userinfo_tmoid_not_found", true)) {
                    ExceptionCode.NETWORK_AUTH_NO_PROFILE_FOUND
                } else {
                    ExceptionCode.getByCode(response.code.toString())
                        ?: ExceptionCode.UNKNOWN_OPERATION_FAILURE
                }
                // Prefers error_description and uses sys_error_detail when the description is null
                // or empty.
                val errorMessage: String = if (errorResponse.error_description.isNullOrEmpty()) {
                    errorResponse.sys_error_detail
                } else {
                    errorResponse.error_description
                }

                val ex = ExceptionFactory.getInstance().createServiceException(errorCode, errorMessage)

                handler?.broadcastTo(NetworkTokenReady(exception = ex))

                ResultStatus.Failed
            }
        } else {
            val errorCode = ExceptionCode.NO_NETWORK
            opData["error_code"] = errorCode.errorCode
            val ex: ASDKException = CustomException.NoNetworkException(errorCode.errorCode, errorCode.errorDescription)

            handler?.broadcastTo(NetworkTokenReady(exception = ex))

            // Only this no-network path calls reportFailure; the HTTP error path just broadcasts.
            ResultStatus.Failed.also {
                reportFailure(ex)
            }
        }
    }
}
