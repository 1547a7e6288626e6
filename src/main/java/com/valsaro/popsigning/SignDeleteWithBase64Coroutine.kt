/*
 * Suspending DELETE signer that passes the given headers and body unchanged to buildPopWithBase64
 * and returns its first emitted value.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.first

class SignDeleteWithBase64Coroutine(
    private val popImpl: PopImpl,
    private val headers:Map<String,String>,
    private val body:String
) {
    suspend fun sign():String{
            return popImpl.popSigner.buildPopWithBase64(
                headers,
                body
            ).first();
    }
}
