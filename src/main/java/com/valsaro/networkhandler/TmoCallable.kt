/*
 * Declares a Callable that returns Any? and can also be wrapped as an RxJava Observable, with
 * duplicate, name and added-state properties.
 */
package com.valsaro.networkhandler

import androidx.annotation.Keep

import io.reactivex.Observable

import java.util.concurrent.Callable

@Keep
interface TmoCallable<T> : Callable<Any?> {

    var preventDuplicates: Boolean
    var name: String?
    var isAdded: Boolean

    /**
     * NetworkCallable emits call()'s non-null result, completes, or reports any thrown exception
     * as an error.
     */
    fun asObservable(): Observable<Any>

    override fun call(): Any?
}
