/*
 * Wraps any Exception as an ASDKException with the default code "4001".
 */
package com.valsaro.exceptionhandlersdk.exception

class SDKSystemException(exception: Exception, message: String? = "An error has occurred") :
    ASDKException(message, exception)
