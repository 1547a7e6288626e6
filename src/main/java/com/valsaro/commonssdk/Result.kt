/*
 * Wraps an operation's outcome as success with data, error with an exception, or loading; Error
 * and Loading extend Result<Nothing>, so covariance lets them stand in for any Result<R>.
 */
package com.valsaro.commonssdk

import androidx.annotation.Keep
import com.valsaro.exceptionhandlersdk.exception.ASDKException

@Keep
sealed class Result<out R> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
    object Loading : Result<Nothing>()

    override fun toString() = when (this) {
        is Success<*> -> "Success[data=$data]"
        is Error -> when (val exceptionVal = exception) {
            is ASDKException -> "Error[ASDKException=[${exceptionVal.exception}]]"
            else -> "Error[exception=$exceptionVal]"
        }
        Loading -> "Loading"
    }
}
