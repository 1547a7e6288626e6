/*
 * Suspending GET signer that signs the supplied headers with buildPopWithBase64 and a null body,
 * returning its first value.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.first

class SignGetWithBase64HeadersCoroutine(
        private val popImpl: PopImpl,
        private val headers:Map<String,String>,
) {
    suspend fun sign():String{
        return popImpl.popSigner.buildPopWithBase64(
                headers,
                null
        ).first();
    }
}
