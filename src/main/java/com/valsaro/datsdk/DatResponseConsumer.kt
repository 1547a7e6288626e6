/*
 * Passes DAT responses into the emitter. Successes and most failures go through, but failures
 * whose exception code is NO_LTE_NETWORK are dropped.
 */
package com.valsaro.datsdk

import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import dat.session.response.DatResponse
import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class DatResponseConsumer(val emitter: ObservableEmitter<DatResponse>) : Consumer<Any> {
    override fun accept(value: Any) {
        val datResponseValue = value as DatResponse
        if (datResponseValue.isSuccess) {
            emitter.onNext(datResponseValue)
        } else {
            val asdkException = datResponseValue.asdkException
            // A failure that carries no exception still passes through.
            if (asdkException == null || ExceptionCode.NO_LTE_NETWORK.errorCode != asdkException.code) {
                emitter.onNext(datResponseValue)
            }
        }
    }
}
