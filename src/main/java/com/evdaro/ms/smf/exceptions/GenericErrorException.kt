package com.evdaro.ms.smf.exceptions

import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse

/**
 * Thrown when the SMF service answers with an error; the ErrorResponse holds the errors it sent.
 */
class GenericErrorException(val errorResponse: ErrorResponse?) : Exception(errorResponse?.toString())
