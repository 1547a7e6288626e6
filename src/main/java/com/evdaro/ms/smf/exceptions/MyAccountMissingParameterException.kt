package com.evdaro.ms.smf.exceptions

import com.evdaro.ms.smf.SmfContract.Responses.MyAccountErrorResponse

/**
 * Thrown when the MyAccount service answers with an error; the response holds the errors it sent.
 */
class MyAccountMissingParameterException(val errorResponse: MyAccountErrorResponse?) : Exception(errorResponse?.toString())
