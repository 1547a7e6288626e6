/*
 * Suspending GET signer that gives buildPopForGet the URL, headers and a caller-supplied private
 * key, and returns its first emitted value.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.first
import java.security.PrivateKey

class SignGetWithPopKeyCoroutine(
        private val popImpl: PopImpl,
        private val url:String,
        private val headers:Map<String,String>,
        private val privateKey:PrivateKey
) {
    suspend fun sign():String{
        return popImpl.popSigner.buildPopForGet(
                url,
                headers,
                privateKey
        ).first();
    }
}
