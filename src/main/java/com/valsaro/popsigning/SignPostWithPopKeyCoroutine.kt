/*
 * Suspending POST signer that gives buildPopForPost the headers, body and a caller-supplied
 * private key, and returns its first emitted value.
 */
package com.valsaro.popsigning

import kotlinx.coroutines.flow.first
import java.security.PrivateKey

class SignPostWithPopKeyCoroutine(
        private val popImpl: PopImpl,
        private val headers:Map<String,String>,
        private val body:String,
        private val privateKey:PrivateKey
) {
    suspend fun sign():String{
        return popImpl.popSigner.buildPopForPost(
                headers,
                body,
                privateKey
        ).first();
    }
}
