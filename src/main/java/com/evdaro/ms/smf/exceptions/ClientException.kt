package com.evdaro.ms.smf.exceptions

import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse

/**
 * Thrown when the SMF framework client is missing, disabled or too old to serve a request.
 */
class ClientException(val errorResponse: ErrorResponse?) : Exception(errorResponse?.toString()) {

    constructor(message: String) : this(ErrorResponse().addError(1, message))
}
