/*
 * Wraps a PopSigner to produce proof-of-possession signatures for HTTP requests, and builds the
 * header maps the coroutine signer classes pass to it. collectHeaders reads an HttpURLConnection,
 * can first seed the map through addMethodAndUri with the method and the part of the URL after the
 * authority, then merges the request properties. Each signing call returns the first value from
 * the signer's flow.
 */
package com.valsaro.popsigning

import android.net.Uri
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import exception.factory.ExceptionFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import pop.PopSigner
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class PopImpl {
    /**
     * Shared by the coroutine signer classes, which call it directly through this instance.
     */
    var popSigner:PopSigner

    constructor() {
        popSigner = PopSigner()
    }

    constructor(popTokenTTL: Long) {
        popSigner = PopSigner(popTokenTTL)
    }

    fun addMethodAndUri(
        headers: MutableMap<String, String>,
        method: String?,
        uri: String?
    ): Map<String, String> {
        method?.let {
            headers["http-method"] = it
        }
        // With no uri, only the method (if any) is added and the same map is returned.
        uri ?: return headers
        var url: URL
        var encodedUrl = uri
        try {
            // The decoded string is parsed and sliced, so the "uri" header holds the decoded path.
            encodedUrl = Uri.decode(encodedUrl)
            url = URL(encodedUrl)
        } catch (e: MalformedURLException) {

            AsdkLog.e(e,"while trying to create URL object for %s",encodedUrl);
            // A malformed URL is logged and then rethrown as an ILLEGAL_STATE system exception.
            throw ExceptionFactory.getDefaultFactory().getInstance()
                .createSystemException(ExceptionCode.ILLEGAL_STATE,e.message)
        }

        val authority = url.authority

        // Everything after the authority is signed as the request uri
        val authIndex = encodedUrl.indexOf(authority)
        val path = encodedUrl.substring(authIndex + authority.length)
        headers["uri"] = path
        return headers
    }

    fun signPostWithPop(headers: Map<String, String>, bodyString: String): String {
        AsdkLog.v("POST pop_sign headers : ${headers.keys}")
        AsdkLog.v("POST pop_sign body length : ${bodyString.length}")
        // Blocks the calling thread until the signer's flow emits its first value.
        return runBlocking {
            popSigner.buildPopForPost(headers, bodyString)
                .first()
        }
    }

    fun signPostWithPopWithBase64(
        headers: Map<String, String>,
        bodyString: String?
    ): String {
        // Works on a copy, so the caller's map is not changed.
        val localHeaders = headers.toMutableMap()
        // Only "http-method" is added here, because the null uri returns before any path is set.
        addMethodAndUri(localHeaders, "POST", null)
        AsdkLog.v("POST pop_sign headers : ${localHeaders.keys}")
        AsdkLog.v("POST pop_sign body length : ${bodyString?.length}")
        return runBlocking {
            popSigner.buildPopWithBase64(localHeaders, bodyString)
                .first()
        }
    }
    companion object{
        fun collectHeaders(
            popImpl: PopImpl,
            connection: HttpURLConnection,
            generateSignatureHeader: Boolean,
            addMethod: Boolean
        ): Map<String, String> {
            val headers = mutableMapOf<String, String>()
            if (generateSignatureHeader) {
                // The method is added only when addMethod is true, but the uri is always added
                // when signing headers are generated.
                val method = if (addMethod) connection.requestMethod else null
                val uri = connection.url.toString()
                popImpl.addMethodAndUri(headers, method, uri)
            }
            // Several values of the same header are joined with ", "
            for ((key, values) in connection.requestProperties) {
                // Reading requestProperties on a connection that is already connected throws
                // IllegalStateException, so call this before connecting.
                for (value in values) {
                    // A property named "uri" or "http-method" is appended to the value set above.
                    if (headers.containsKey(key)) {
                        headers[key] = headers.getValue(key) + ", " + value
                    } else {
                        headers[key] = value
                    }
                }
            }
            return headers
        }
    }
}
