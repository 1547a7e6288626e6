/*
 * Groups service-related error types as nested classes of an otherwise empty class, so callers
 * name them as ServiceException.BadRequestException and so on. Each subclass only forwards its
 * code and message to the ASDKException constructor and adds nothing else.
 */
package com.valsaro.exceptionhandlersdk.exception.service

import com.valsaro.exceptionhandlersdk.exception.ASDKException

/**
 * The nested classes are not inner, so none of them needs a ServiceException instance to be
 * created.
 */
class ServiceException {

    class AuthorizationException(code: String, message: String) : ASDKException(code, message)

    class BadRequestException(code: String, message: String) : ASDKException(code, message)

    class FallBackLoginException(code: String, message: String) : ASDKException(code, message)

    class ForbiddenException(code: String, message: String) : ASDKException(code, message)
    class IamAccountNotFoundException(code: String, message: String) : ASDKException(code, message)
    class NetworkAuthNoProfileFoundException(code: String, message: String) : ASDKException(code, message)
    class ServerActionsException(code: String, message: String) : ASDKException(code, message)
    class ServerErrorException(code: String, message: String) : ASDKException(code, message)
    class UnknownServiceException(code: String, message: String) : ASDKException(code, message)
}
