package com.evdaro.ms.smf.exceptions

import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse

/**
 * Thrown when the SMF service answers with an error; the ErrorResponse holds the errors it sent.
 */
class MissingParameterException(val errorResponse: ErrorResponse?) : Exception(errorResponse?.toString()) {

    /**
     * What the missing-parameter errors name (a permission such as READ_PHONE_STATE, when the
     * service lacks one).
     */
    val missingPermissions: List<String>
        get() = errorResponse?.errors
            ?.filter { it.code == ErrorResponse.Error.CODE_REQUEST_MISSING_PARAMETER }
            ?.mapNotNull { it.message } ?: emptyList()
}
