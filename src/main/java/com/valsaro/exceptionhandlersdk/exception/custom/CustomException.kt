package com.valsaro.exceptionhandlersdk.exception.custom

import com.valsaro.exceptionhandlersdk.exception.ASDKException

class CustomException
{
    // Each subclass keeps errorCode exactly as given and uses title as the message, with no cause.
    // Callers can catch a specific type instead of comparing code strings.
    class CommunicationException(errorCode: String, title: String) : ASDKException(errorCode, title)
    class TMOErrorNetworkTimeOut(errorCode: String, title: String) : ASDKException(errorCode, title)
    class TMOErrorServerError(errorCode: String, title: String) : ASDKException(errorCode, title)
    class TMOUnknownError(errorCode: String, title: String) : ASDKException(errorCode, title)
    class NoSessionException(errorCode: String, title: String) : ASDKException(errorCode, title)
    class UnknownCustomException(errorCode: String, title: String) : ASDKException(errorCode, title)
}
