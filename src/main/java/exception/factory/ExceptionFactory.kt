/*
 * Converts error codes and raw exceptions into the SDK's typed ASDKException subclasses.
 * createException parses the code's errorCode as an integer to pick one of three families (system,
 * service or custom). Each family method then resolves the description and matches the exact code
 * string to a subclass, using that family's unknown type for anything it does not list. The wrap
 * and throw helpers ignore codes entirely and always produce SDKSystemException. The only shared
 * state is the companion's lazily created instance; no method depends on any call having come
 * first.
 */
package exception.factory

import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.SDKSystemException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.AlreadyHaveDatException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.BadDeviceException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.BioAlreadyRegisteredException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.BioNotEnabledException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.BioNotEnrolledException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.BioNotRegisteredException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.CommunicationException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.DatTokenMisMatchException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.DuplicateNetworkOperationException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.FcmTimeoutException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.InvalidArgumentException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.LoginInProgressException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.MissingAppContextException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.MissingInputException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.NoAkaTokenException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.NoCarrierPrivilegesException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.NoDeviceAuthTokenException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.NoFcmException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.NoKeyFoundException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.NoLteNetworkException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.NoNetworkException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.NoSessionException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.NoWebViewException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.NokNokException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.NotMeUserBioException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.RequestCanceledException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.SitMobileDataConnectionException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOErrorAgentNotInitialized
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOErrorNetworkTimeOut
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOErrorNoClientIdFound
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOErrorNoEnvironmentSet
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOErrorNoInternetConnection
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOErrorNoTransactionIdFound
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOErrorServerDown
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOErrorServerError
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOIDErrorDuplicateRequest
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOIDErrorSystemClosedUI
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOIDErrorUserClosedUI
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TMOUnknownError
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TimeNotAvailableException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.TooManyDatRequestException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.UnSupportedSprintUserException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.UnSupportedUserException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.UnauthenticatedPaymentFlowException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.UnknownCustomException
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException.WriterException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException.AuthorizationException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException.BadRequestException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException.FallBackLoginException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException.ForbiddenException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException.IamAccountNotFoundException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException.NetworkAuthNoProfileFoundException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException.ServerActionsException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException.ServerErrorException
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException.UnknownServiceException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException.ArrayIndexOutOfBoundException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException.DNSLookupFailure
import com.valsaro.exceptionhandlersdk.exception.system.SystemException.IllegalStateException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException.NoSuchAlgorithmExistException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException.NokNokLibraryException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException.NullPointer
import com.valsaro.exceptionhandlersdk.exception.system.SystemException.ParseException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException.SecurityException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException.UnknownOperationFailure
import com.valsaro.exceptionhandlersdk.exception.system.SystemException.UnknownSystemException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException.UnsupportedOperationException
import exception.handler.ExceptionHandler

/**
 * Holds no fields, so every method behaves the same whether it is called on the shared instance
 * from getInstance or on a separately constructed one.
 */
class ExceptionFactory {
    // Falls back to the code's own description when none (or an empty one) is given.
    fun resolveDescription(exceptionCode: ExceptionCode, desc: String?): String {
        // Only null and "" fall back to the code's description; a blank but non-empty value such
        // as " " is returned unchanged. For example, desc "" with errorDescription "No network"
        // gives "No network".
        return if (desc != null) desc.ifEmpty { exceptionCode.errorDescription } else exceptionCode.errorDescription
    }

    fun createCustomException(exceptionCode: ExceptionCode? = null, desc: String? = null): ASDKException {
        if (exceptionCode == null) {
            // With a null code, desc is only interpolated into the message, so a null desc reads
            // "Error code is Null: null". This "4001" result is an UnknownCustomException, not the
            // TMOUnknownError that an actual "4001" code maps to below.
            return UnknownCustomException("4001", "Error code is Null: $desc")
        }
        val description = resolveDescription(exceptionCode, desc)
        ExceptionHandler.getInstance()
        // Matching is on the exact string, so "0100" does not hit the "100" branch and becomes
        // UnknownCustomException("0100"). In every listed branch the code passed to the exception
        // equals the string matched.
        return when (exceptionCode.errorCode) {
            "100" -> NoNetworkException("100", description)
            "102" -> RequestCanceledException("102", description)
            "103" -> NokNokException("103", description)
            "104" -> BadDeviceException("104", description)
            "105" -> NoSessionException("105", description)
            "106" -> BioNotEnabledException("106", description)
            "107" -> BioAlreadyRegisteredException("107", description)
            "108" -> BioNotEnrolledException("108", description)
            "109" -> BioNotRegisteredException("109", description)
            "110" -> NoFcmException("110", description)
            "111" -> FcmTimeoutException("111", description)
            "112" -> NoDeviceAuthTokenException("112", description)
            "113" -> SitMobileDataConnectionException("113", description)
            "114" -> CommunicationException("114", description)
            "115" -> InvalidArgumentException("115", description)
            "116" -> NotMeUserBioException("116", description)
            "117" -> TooManyDatRequestException("117", description)
            "118" -> AlreadyHaveDatException("118", description)
            "119" -> UnSupportedUserException("119", description)
            "120" -> LoginInProgressException("120", description)
            "121" -> NoCarrierPrivilegesException("121", description)
            "122" -> NoAkaTokenException("122", description)
            "123" -> NoWebViewException("123", description)
            "124" -> NoKeyFoundException("124", description)
            "125" -> TimeNotAvailableException("125", description)
            "126" -> NoLteNetworkException("126", description)
            "127" -> WriterException("127", description)
            "128" -> UnSupportedSprintUserException("128", description)
            "129" -> DuplicateNetworkOperationException("129", description)
            "130" -> UnauthenticatedPaymentFlowException("130", description)
            "131" -> DatTokenMisMatchException("131", description)
            "1001" -> MissingInputException("1001", description)
            "1002" -> MissingAppContextException("1002", description)
            "3001" -> TMOErrorAgentNotInitialized("3001", description)
            "3002" -> TMOErrorNoInternetConnection("3002", description)
            "3003" -> TMOErrorNetworkTimeOut("3003", description)
            "3004" -> TMOErrorServerDown("3004", description)
            "3005" -> TMOErrorNoClientIdFound("3005", description)
            "3006" -> TMOErrorNoTransactionIdFound("3006", description)
            "3007" -> TMOErrorNoEnvironmentSet("3007", description)
            "3009" -> TMOErrorServerError("3009", description)
            "3011" -> TMOIDErrorUserClosedUI("3011", description)
            "3013" -> TMOIDErrorSystemClosedUI("3013", description)
            "4000" -> TMOIDErrorDuplicateRequest("4000", description)
            "4001" -> TMOUnknownError("4001", description)
            else -> UnknownCustomException(exceptionCode.errorCode, description)
        }
    }

    fun describeThrowable(throwable: Throwable): String {
        // For SDK exceptions the output is just two lines, "code=<code>" and "msg=<message>".
        // trimIndent removes the leading and trailing blank lines and the shared five-space
        // indent.
        return if (throwable is ASDKException) {
            "\n     code=${throwable.code}\n     msg=${throwable.message}\n     ".trimIndent()
        } else {
            // For any other throwable, the code line shows the simple class name, e.g.
            // "IOException". The msg and cause lines are read from an ASDKException built around
            // the throwable, not from the throwable itself.
            val asdke = ASDKException(throwable)
            "\n     code=${throwable::class.java.simpleName}\n     msg=${asdke.message}\n     cause=${asdke.cause}\n     ".trimIndent()
        }
    }

    fun createServiceException(exceptionCode: ExceptionCode?, desc: String?): ASDKException {
        // A null code follows the same rule as the custom family, with "4001" and the "Error code
        // is Null" message, but the result is UnknownServiceException.
        if (exceptionCode == null) return UnknownServiceException("4001", "Error code is Null: $desc")
        val description = resolveDescription(exceptionCode, desc)
        ExceptionHandler.getInstance()
        // The exception's code need not equal the input. "4004" yields AuthorizationException
        // carrying "401", and "4005" yields ServerErrorException carrying "500". Both "401" and
        // "500" map to FallBackLoginException, and "200" is treated as a service error
        // (ServerActionsException). Any other string, including a custom code such as "100" passed
        // here directly, becomes UnknownServiceException with that code.
        return when (exceptionCode.errorCode) {
            "401" -> FallBackLoginException("401", description)
            "500" -> FallBackLoginException("500", description)
            "200" -> ServerActionsException("200", description)
            "4003" -> NetworkAuthNoProfileFoundException("4003", description)
            "4004" -> AuthorizationException("401", description)
            "403" -> ForbiddenException("403", description)
            "4005" -> ServerErrorException("500", description)
            "404" -> IamAccountNotFoundException("404", description)
            "400" -> BadRequestException("400", description)
            else -> UnknownServiceException(exceptionCode.errorCode, description)
        }
    }

    fun createSystemException(exceptionCode: ExceptionCode?, desc: String?): ASDKException {
        // A null code gives UnknownSystemException with code "4001", even though 4001 lies outside
        // the 2001-2010 system range.
        if (exceptionCode == null) return UnknownSystemException("4001", "Error code is Null: $desc")
        val description = resolveDescription(exceptionCode, desc)
        ExceptionHandler.getInstance()

        // Each of the ten codes from "2001" to "2010" maps to its own subclass. A string outside
        // that set keeps its text as the code, e.g. "2011" becomes UnknownSystemException("2011").
        return when (exceptionCode.errorCode) {
            "2001" -> NullPointer("2001", description)
            "2002" -> ArrayIndexOutOfBoundException("2002", description)
            "2003" -> SecurityException("2003", description)
            "2004" -> ParseException("2004", description)
            "2005" -> IllegalStateException("2005", description)
            "2006" -> UnsupportedOperationException("2006", description)
            "2007" -> NoSuchAlgorithmExistException("2007", description)
            "2008" -> NokNokLibraryException("2008", description)
            "2009" -> DNSLookupFailure("2009", description)
            "2010" -> UnknownOperationFailure("2010", description)
            else -> UnknownSystemException(exceptionCode.errorCode, description)
        }
    }

    /** Picks the family from the code: system codes 2001-2010, service codes, else custom. */
    fun createException(exceptionCode: ExceptionCode?, desc: String?): ASDKException =
        when (exceptionCode?.errorCode?.toIntOrNull()) {
            in 2001..2010 -> createSystemException(exceptionCode, desc)
            // Dispatch uses the parsed integer, but the family methods match strings, so the two
            // can disagree. "02001" parses to 2001 and goes to the system family, where it falls
            // through to UnknownSystemException("02001"). "4004" goes to the service family and
            // returns AuthorizationException("401"). "4001" is outside 4003..4005 and reaches the
            // custom family as TMOUnknownError. Non-numeric text, text with spaces, or a null code
            // parses to null and lands in the custom branch.
            200, 400, 401, 403, 404, 500, in 4003..4005 -> createServiceException(exceptionCode, desc)
            else -> createCustomException(exceptionCode, desc)
        }

    /**
     * Same result as createException for every input; it only delegates.
     */
    fun buildException(exceptionCode: ExceptionCode?, desc: String?): ASDKException = createException(exceptionCode, desc)

    /**
     * Skips the integer dispatch and always uses the custom family. A system or service code such
     * as "2001" or "404" therefore comes back as UnknownCustomException with that code.
     */
    fun createInputException(exceptionCode: ExceptionCode?, desc: String?): ASDKException = createCustomException(exceptionCode, desc)

    /**
     * Delegates to createSdkException, so the result is an SDKSystemException regardless of the
     * exception's type.
     */
    fun wrapException(exception: Exception, message: String?): ASDKException = createSdkException(exception, message)

    /**
     * Produces the same result as wrapException. The narrower parameter type only limits what
     * callers can pass.
     */
    fun catchSDKIOException(exception: java.io.IOException, message: String?): ASDKException = createSdkException(exception, message)

    /**
     * Every wrapping and throwing path ends here. It never looks at an ExceptionCode, and message
     * is passed through as given, including null.
     */
    fun createSdkException(exception: Exception, message: String?): ASDKException {
        return SDKSystemException(exception, message)
    }

    /**
     * The annotation puts ASDKException into the JVM throws clause of this method, so Java callers
     * see it declared.
     */
    @Throws(ASDKException::class)
    fun throwSdkException(exception: Exception, message: String?) {
        // The method never returns normally; each call throws the SDKSystemException built for the
        // given exception and message.
        throw createSdkException(exception, message)
    }

    /**
     * Holds the lazily created shared factory used by getInstance.
     */
    companion object {
        /**
         * Volatile lets threads that read instance outside the lock see a fully published factory
         * once another thread has assigned it.
         */
        @Volatile
        private var instance: ExceptionFactory? = null

        // Lazily created singleton with double-checked locking.
        @JvmStatic
        fun getInstance(): ExceptionFactory =
            instance ?: synchronized(this) {
                // The second check inside the lock ensures that when two threads both see null,
                // only the first creates the factory, and the second reuses it.
                instance ?: ExceptionFactory().also { instance = it }
            }

        /** The factory holder; Kotlin callers reach the shared instance through it. */
        @JvmStatic
        fun getDefaultFactory(): Companion = this
    }
}
