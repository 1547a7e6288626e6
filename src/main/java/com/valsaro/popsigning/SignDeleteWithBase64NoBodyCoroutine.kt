/*
 * Suspending signer that passes the given headers with a null body to buildPopWithBase64 and
 * returns its first value.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.first

class SignDeleteWithBase64NoBodyCoroutine(
    private val popImpl: PopImpl,
    private val headers:Map<String,String>
) {
    suspend fun sign():String{
        return popImpl.popSigner.buildPopWithBase64(
            headers,
            null
        ).first();
    }
}
