/*
 * Suspending POST signer that passes only the connection's request properties, without method or
 * uri headers, and the body to buildPopForPost, returning its first value.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.first
import java.net.HttpURLConnection

class SignPostWithPopCoroutine(
    private val popImpl: PopImpl,
    private val connection: HttpURLConnection,
    private val body:String,
) {
     suspend fun sign():String{
            return popImpl.popSigner.buildPopForPost(
                PopImpl.collectHeaders(
                    popImpl,
                    connection,
                    generateSignatureHeader = false,
                    addMethod = false,
                ),
                body
            ).first();
    }
}
