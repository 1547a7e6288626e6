/*
 * Suspending GET signer that passes the caller's URL and headers unchanged to buildPopForGet and
 * returns its first emitted value.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.first

class SignGetWithPopHeadersCoroutine(
        private val popImpl: PopImpl,
        private val url:String,
        private val headers:Map<String,String>
) {
    suspend fun sign():String{
        return popImpl.popSigner.buildPopForGet(
                url,
                headers
        ).first();
    }
}
