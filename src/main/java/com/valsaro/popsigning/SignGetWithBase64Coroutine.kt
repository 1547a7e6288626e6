/*
 * Suspending signer that builds headers from the connection, including the "uri" header and the
 * method when addMethodUri is true, then signs them with buildPopWithBase64 using no body.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.first
import java.net.HttpURLConnection

class SignGetWithBase64Coroutine(
    private val popImpl: PopImpl,
    private val connection: HttpURLConnection,
    private val addMethodUri: Boolean,
) {
    suspend fun sign():String{
            return popImpl.popSigner.buildPopWithBase64(
                PopImpl.collectHeaders(popImpl, connection, generateSignatureHeader = true, addMethod = addMethodUri),
                null
            ).first();
    }
}
