package com.evdaro.ms.smf.internal.util

import com.evdaro.ms.smf.PublicPreferences
import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import com.evdaro.ms.smf.SmfContract.Responses.MyAccountErrorResponse
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.MyAccountAuthException
import com.evdaro.ms.smf.exceptions.MyAccountGenericErrorException
import com.evdaro.ms.smf.exceptions.MyAccountMissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import logging.TreeLogger
import org.json.JSONObject

/**
 * Shared by checkLockout and lockoutIfNecessary so the unlock time shown to the user reads the
 * same in both; Locale.US keeps the digits ASCII whatever the device locale.
 */
private const val DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm"

/**
 * Throws while the stored unlock time is still in the future, and clears the stored value once it
 * has passed, so an expired lockout costs one preference write and is then skipped.
 */
@Throws(GenericErrorException::class)
fun checkLockout(preferences: PublicPreferences) {
    TreeLogger.verbose("checkLockout(): checking to see if the client is locked out")
    val unlockTime = preferences.unlockTime
    if (unlockTime == null) {
        TreeLogger.verbose("checkLockout(): unlockTime was null")
        return
    }
    TreeLogger.verbose("checkLockout(): unlockTime %s", unlockTime)
    // An unlock time equal to now counts as expired.
    if (unlockTime <= Date()) {
        // the lock has expired
        TreeLogger.verbose("checkLockout(): client is no longer in lockout clearing preference")
        preferences.clearLockout()
        return
    }
    TreeLogger.verbose("checkLockout(): client is still in lockout")
    val unlockTimeString = SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US).format(unlockTime)
    val error = ErrorResponse()
    // Error code 12 is the same code lockoutIfNecessary reacts to, so a client still locked out
    // sees the same error shape as when the lockout was first set.
    error.addError(12, unlockTimeString)
    throw GenericErrorException(error)
}

/**
 * Only the first error in the list is inspected; codes 12 and 4200 store an unlock time and throw,
 * and every other response returns without throwing.
 */
@Throws(GenericErrorException::class)
fun lockoutIfNecessary(response: JSONObject?, preferences: PublicPreferences) {
    TreeLogger.verbose("lockoutIfNecessary(): checking if need to lockout")
    if (null == response) {
        TreeLogger.info("lockoutIfNecessary(): Response was null")
        return
    }

    if (ErrorResponse.isErrorResponse(response)) {
        TreeLogger.info("lockoutIfNecessary(): Response was an error: %s", response)
        val errorResponse = ErrorResponse.fromJsonObject(response)

        val errorsList = errorResponse?.errors
        // An error response with no errors cannot be classified, so it still throws instead of
        // passing as success.
        if (errorsList == null || errorsList.isEmpty()) {
            // we don't know what happened
            throw GenericErrorException(errorResponse)
        }
        val error = errorsList[0]
        when (error.code) {
            // the message is the number of minutes to stay locked out, zero means lock forever
            // if the message is null nothing is done
            12, 4200 -> {
                try {
                    // A null message returns without locking; a non-numeric one is caught below
                    // and also returns, so in both cases nothing is stored and nothing is thrown.
                    var timeout = error?.message?.toInt() ?: return
                    if (timeout == 0) {
                        // this is 10 years in minutes
                        timeout = 5256000
                    }
                    // The Long literal makes the product Long; 5256000 * 60 * 1000 would overflow
                    // an Int. For example, a timeout of 30 gives now + 1,800,000 ms.
                    val lockUntil = Date(System.currentTimeMillis() + timeout * 60 * 1000L)
                    // The unlock time is stored before the message is rewritten and the exception
                    // thrown, so checkLockout blocks later calls even if the caller ignores this
                    // throw.
                    preferences.unlockTime = lockUntil
                    // format the date to a readable format
                    val formatter = SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US)
                    // edit the error message, this is what the calling function receives so it can show it to the user
                    error.message = formatter.format(lockUntil)
                    TreeLogger.verbose("lockoutIfNecessary(): setting lockout to %s", formatter.format(lockUntil))
                } catch (e: NumberFormatException) {
                    // unable to parse the offset
                    TreeLogger.info("lockoutIfNecessary(): unable to parse offset")
                    return
                }

                // the client is now locked out
                throw GenericErrorException(errorResponse)
            }

            else -> {
            }
        }
    }
}

/**
 * If the response that is passed in is an error response, an appropriate error will be thrown.
 *
 * @param response the json object to verify is not an error response
 * @throws GenericErrorException if the response is an error response and the specific error could not be determined
 * @throws MissingParameterException if the response is an error response and is an error type 3
 * @throws RecoverableAuthException if the response is an error response and is an error type 6
 * @throws UnrecoverableAuthException if the response is an error response and is an error type 5
 */
@Throws(GenericErrorException::class, MissingParameterException::class,
        RecoverableAuthException::class, UnrecoverableAuthException::class)
/**
 * Only the first error's code picks the exception type; any other code, or an empty list, becomes
 * GenericErrorException.
 */
fun throwErrorIfNecessary(response: JSONObject?) {
    if (null == response) {
        TreeLogger.info("throwErrorIfNecessary(): Response was null")
        return
    }

    if (ErrorResponse.isErrorResponse(response)) {
        TreeLogger.info("throwErrorIfNecessary(): Response was an error: %s", response)
        val errorResponse = ErrorResponse.fromJsonObject(response)

        val errorsList = errorResponse?.errors
        if (errorsList == null || errorsList.isEmpty()) {
            // we don't know what happened
            throw GenericErrorException(errorResponse)
        }
        val error = errorsList[0]
        when (error.code) {
        // handle these cases specifically because they require further handling
            3 -> throw MissingParameterException(errorResponse)
            6 -> throw RecoverableAuthException(errorResponse)
            5 -> throw UnrecoverableAuthException(errorResponse)
            else -> {
            }
        }

        // if none of the specific errors happened we can throw a generic error
        throw GenericErrorException(errorResponse)
    }
}


/**
 * If the response that is passed in is an error response, an appropriate error will be thrown.
 *
 * @param response the json object to verify is not an error response
 * @throws MyAccountGenericErrorException if the response is an error response and the specific error could not be determined
 * @throws MyAccountMissingParameterException if the response is an error response and is an error type 400
 * @throws MyAccountAuthException if the response is an error response and is an error type 401
 */
@Throws(MyAccountAuthException::class, MyAccountGenericErrorException::class,
        MyAccountMissingParameterException::class)
/**
 * Mirrors throwErrorIfNecessary for MyAccount responses, using the 400 and 401 codes in place of
 * 3, 5 and 6.
 */
fun myAccountThrowErrorIfNecessary(response: JSONObject?) {
    if (null == response) {
        TreeLogger.info("myAccountThrowErrorIfNecessary(): Response was null")
        return
    }

    if (MyAccountErrorResponse.isErrorResponse(response)) {
        TreeLogger.info("myAccountThrowErrorIfNecessary(): Response was an error: %s", response)
        val errorResponse = MyAccountErrorResponse.fromJsonObject(response)

        val errorsList = errorResponse?.errors
        if (errorsList == null || errorsList.isEmpty()) {
            // we don't know what happened
            throw MyAccountGenericErrorException(errorResponse)
        }
        val error = errorsList[0]
        when (error.code) {
        // handle these cases specifically because they require further handling
            400 -> throw MyAccountMissingParameterException(errorResponse)
            401 -> throw MyAccountAuthException(errorResponse)
            else -> {
            }
        }

        // if none of the specific errors happened we can throw a generic error
        throw MyAccountGenericErrorException(errorResponse)
    }
}
