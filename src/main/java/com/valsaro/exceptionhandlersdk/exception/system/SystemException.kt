package com.valsaro.exceptionhandlersdk.exception.system

import com.valsaro.exceptionhandlersdk.exception.ASDKException

/**
 * Namespace for system-side error types; each nested class only forwards code and message to
 * ASDKException.
 */
class SystemException {

    class ParseException(code: String, message: String) : ASDKException(code, message)

    class UnknownSystemException(code: String, message: String) : ASDKException(code, message)
}
