package com.valsaro.commonssdk

import kotlinx.coroutines.flow.FlowCollector

// Emits a caught throwable downstream as an error result.
suspend fun <R> flowUseCaseInvoke(throwable: Throwable, flow: FlowCollector<Result<R>>) {
    // Callers must pass an Exception here; any other Throwable fails this cast.
    flow.emit(Result.Error(throwable as Exception))
}
