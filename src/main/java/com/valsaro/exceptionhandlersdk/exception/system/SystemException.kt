/*
 * Groups system-level error types as nested classes of an otherwise empty class, referenced as
 * SystemException.ParseException and so on. Every subclass passes its code and message unchanged
 * to the ASDKException constructor.
 */
package com.valsaro.exceptionhandlersdk.exception.system

import com.valsaro.exceptionhandlersdk.exception.ASDKException

class SystemException {

    class ParseException(code: String, message: String) : ASDKException(code, message)

    class UnknownSystemException(code: String, message: String) : ASDKException(code, message)

    class ArrayIndexOutOfBoundException(code: String, message: String) : ASDKException(code, message)
    class DNSLookupFailure(code: String, message: String) : ASDKException(code, message)
    /**
     * Shares its simple name with the standard IllegalStateException, as SecurityException and
     * UnsupportedOperationException below do with theirs; importing one of these nested classes
     * shadows the standard type in that file.
     */
    class IllegalStateException(code: String, message: String) : ASDKException(code, message)
    class NoSuchAlgorithmExistException(code: String, message: String) : ASDKException(code, message)
    class NokNokLibraryException(code: String, message: String) : ASDKException(code, message)
    class NullPointer(code: String, message: String) : ASDKException(code, message)
    class SecurityException(code: String, message: String) : ASDKException(code, message)
    class UnknownOperationFailure(code: String, message: String) : ASDKException(code, message)
    class UnsupportedOperationException(code: String, message: String) : ASDKException(code, message)
}
