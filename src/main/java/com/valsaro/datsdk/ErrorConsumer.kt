/*
 * Emits each error it receives as a DatResponse item, so subscribers get failures as data instead
 * of an onError signal.
 */
package com.valsaro.datsdk

import app.util.ChartRenderer
import dat.session.response.DatResponse
import io.reactivex.ObservableEmitter
import io.reactivex.functions.Consumer

class ErrorConsumer(val emitter: ObservableEmitter<DatResponse>) : Consumer<Any> {
    override fun accept(value: Any) {
        val throwable = value as Throwable
        emitter.onNext(DatResponse(ChartRenderer.toAsdkException(throwable)))
    }
}
