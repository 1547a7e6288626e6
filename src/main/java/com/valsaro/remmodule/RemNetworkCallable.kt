/*
 * Wraps a network call so each non-null OkHttp Response also feeds a REM report. The response's
 * timings, HTTP status and, on failure, parsed error details go into the supplied
 * SessionAction.Builder and RemPayload, and RemReporter then records the action under the
 * payload's flow. The builder and payload are supplied by the caller and mutated in place, so they
 * hold the state from the last response processed.
 */
package com.valsaro.remmodule

import android.content.Context
import androidx.annotation.Keep
import com.google.gson.JsonElement
import com.helpers.json.util.JsonUtils
import app.device.DeviceConstants
import app.rem.RemPayload
import app.rem.RemReporter
import com.valsaro.commonssdk.sessionaction.SessionAction
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.networkhandler.operations.NetworkCallable
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

@Keep
class RemNetworkCallable<T>(
    val context: Context,
    val initRegSessionActionBuilder: SessionAction.Builder,
    val primaryAppParams: RemPayload
) : NetworkCallable<T>() {

    companion object {
        const val BUF_SIZE = 1024 * 16L
        const val ERROR_CODE1 = "error-code"
        const val ERROR_CODE2 = "error_code"
        const val ERROR_DESC1 = "error_description"
        const val ERROR_DESC2 = "error-description"
        const val ERROR = "error"
        const val NOT_FOUND = "Not Found"
        const val SYS_ERROR_CODE = "sys_error_code"
        const val SYS_ERROR_DETAIL = "sys_error_detail"
    }

    /**
     * A null response skips reporting and is returned as null; the result is cast back to T
     * unchecked.
     */
    override fun call(): T {
        val res = super.call() as Response?
        if (res != null) {
            updateRemReport(res)
        }
        return res as T
    }

    @Throws(ASDKException::class, IOException::class)
    fun updateRemReport(response: Response) {
        // peekBody copies at most BUF_SIZE (16,384) bytes without consuming the body, so the
        // caller can still read the full response afterwards.
        val jsonString = response.peekBody(BUF_SIZE).string()
        initRegSessionActionBuilder.putTime("apiStartTime", response.sentRequestAtMillis)
        initRegSessionActionBuilder.putTime("apiEndTime", response.receivedResponseAtMillis)
        initRegSessionActionBuilder.put("apiHttpStatus", response.code.toString())
        try {
            val gson = DeviceConstants.defaultInstance
            // Only 200 counts as success; any other code, including other 2xx codes, takes the
            // error-parsing branch.
            if (response.code == 200) {
                primaryAppParams.status = "success"
                primaryAppParams.systemMessage = null
                primaryAppParams.userMessage = null
                primaryAppParams.failureReason = null

            } else {
                // A non-JSON body throws JSONException here and skips every failure field, so the
                // payload's status stays as it was and only the raw text is stored.
                val obj = JSONObject(jsonString)
                val message: String
                val errorCode: String

                if (obj.has(SYS_ERROR_DETAIL)) {
                    // Presence is tested on SYS_ERROR_DETAIL, and the value read is
                    // SYS_ERROR_DETAIL.
                    val errorResponse = gson.fromJson(obj.get(SYS_ERROR_DETAIL).toString(), JsonElement::class.java)
                    if (errorResponse.isJsonObject) {
                        message = JsonUtils.optFirstString(
                            JSONObject(errorResponse.toString()),
                            arrayOf(
                                ERROR_DESC1, ERROR_DESC2,
                                SYS_ERROR_CODE
                            ), NOT_FOUND
                        )
                    } else {
                        //its a string
                        message = errorResponse.asString
                    }
                } else if (obj.has(ERROR)) {
                    // Example: a 400 body {"error":"invalid_grant","error_description":"bad"}
                    // gives message "bad", and the errorCode lookup below gives "invalid_grant"
                    // because neither error-code key is present.
                    message = JsonUtils.optFirstString(obj, arrayOf(ERROR_DESC1, ERROR_DESC2,
                        SYS_ERROR_CODE), NOT_FOUND)
                } else {
                    // With neither key present the user message is empty, though errorCode may
                    // still be found.
                    message = ""
                }

                errorCode = JsonUtils.optFirstString(
                    obj,
                    arrayOf(ERROR_CODE1, ERROR_CODE2,
                        ERROR), NOT_FOUND)
                primaryAppParams.systemMessage = errorCode
                primaryAppParams.userMessage = message
                primaryAppParams.status = "failed"
                // url and payload come from NetworkCallable.
                primaryAppParams.failureReason =
                    "$url API returned: ${primaryAppParams.userMessage}"

                initRegSessionActionBuilder.put("apiErrorCode", primaryAppParams.systemMessage)
                initRegSessionActionBuilder.putObject("apiResponseBody", "responseBody", obj)
                // A payload that is not valid JSON also throws JSONException and lands in the
                // catch after the failure fields were already set.
                if (payload != null) {
                    initRegSessionActionBuilder.putObject(
                        "apiRequest",
                        "requestBody",
                        JSONObject(payload!!)
                    )
                }
            }
        } catch (e: JSONException) {
            initRegSessionActionBuilder.putNested("apiResponseBody", "response", jsonString)
        }

        // Runs after either branch and after a caught JSONException, so successful, failed and
        // unparseable responses are all recorded.
        RemReporter.recordAction(
            context,
            SessionAction(initRegSessionActionBuilder),
            primaryAppParams.flow
        )
    }
}
