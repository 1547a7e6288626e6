/*
 * Suspending GET signer that passes the connection URL and only its request properties, without
 * method or uri headers, to buildPopForGet.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.first
import java.net.HttpURLConnection

class SignGetWithPopCoroutine(
    private val popImpl: PopImpl,
    private val connection: HttpURLConnection
) {
    suspend fun sign():String{
            return popImpl.popSigner.buildPopForGet(
                connection.url.toString(),
                PopImpl.collectHeaders(popImpl, connection, generateSignatureHeader = false, addMethod = false)
            ).first();
    }
}
