package com.evdaro.ms.smf.internal.http

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.evdaro.ms.smf.internal.util.NetworkManager
import com.evdaro.ms.smf.internal.util.logException
import java.io.IOException
import java.net.HttpURLConnection

/**
 * One HTTP request, sent over the default network or, with [useOta], over the cellular network.
 */
class HttpRequest(private val context: Context, private var url: String, private val subscriptionId: Int?) {

    var method: String = "GET"
    var useOta: Boolean = false
    private val headers = HashMap<String, MutableList<String>>()
    private var body: String? = null

    fun addHeader(name: String, value: String) {
        headers.getOrPut(name) { mutableListOf() }.add(value)
    }

    fun addHeaders(values: Map<String, List<String>>) {
        for ((name, list) in values) list.forEach { addHeader(name, it) }
    }

    fun setBody(body: String?) {
        this.body = body
    }

    fun addQueryParameters(parameters: Bundle) {
        val builder = Uri.parse(url).buildUpon()
        for (key in parameters.keySet()) {
            builder.appendQueryParameter(key, parameters.get(key)?.toString())
        }
        url = builder.build().toString()
    }

    /**
     * @return the response, or null when no connection could be made
     */
    fun send(): HttpResponse? {
        var connection: HttpURLConnection? = null
        return try {
            connection = NetworkManager.getInstance(context).openConnection(url, useOta)
            connection.requestMethod = method
            connection.setRequestProperty("User-Agent", DEFAULT_USER_AGENT)
            for ((name, list) in headers) list.forEach { connection.addRequestProperty(name, it) }
            body?.let {
                connection.doOutput = true
                connection.outputStream.use { out -> out.write(it.toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..399) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }
            HttpResponse(code, connection.headerFields, text)
        } catch (e: IOException) {
            logException(TAG, e, "send(): request failed")
            null
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        private const val TAG = "SMF_HttpRequest"
        const val DEFAULT_USER_AGENT = "SmfSdk/6.7.0 (Android)"
        const val NO_TOUCH_USER_AGENT = "SmfSdk/6.7.0 (Android; NoTouch)"
    }
}
