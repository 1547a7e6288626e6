/*
 * Suspending POST signer that collects the connection headers, always adding "uri" and adding the
 * method when addMethodUri is true, then signs them with the body through buildPopWithBase64.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.first
import java.net.HttpURLConnection

class SignPostWithBase64Coroutine (
    private val popImpl: PopImpl,
    private val connection: HttpURLConnection,
    private val addMethodUri:Boolean,
    private val body:String,
) {
     suspend fun sign():String{
            return popImpl.popSigner.buildPopWithBase64(
                PopImpl.collectHeaders(
                    popImpl,
                    connection,
                    generateSignatureHeader = true,
                    addMethod = addMethodUri,
                ),
                body
            ).first();
    }
}
