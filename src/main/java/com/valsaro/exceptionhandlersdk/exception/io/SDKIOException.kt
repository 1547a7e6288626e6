/*
 * Wraps an IOException as an ASDKException with code "4001"; here the message cannot be null.
 */
package com.valsaro.exceptionhandlersdk.exception.io

import com.valsaro.exceptionhandlersdk.exception.ASDKException

import java.io.IOException

class SDKIOException(exception: IOException, message: String = "An error has occurred") :
    ASDKException(message, exception)
