package com.valsaro.datsdk.networkauth.events

import com.valsaro.datsdk.kiss.EventType
import com.valsaro.datsdk.networkauth.models.NetworkAuthToken
import dat.session.EventTypeConfig

/**
 * The end of a network authentication: the token, or the exception that stopped it.
 */
class NetworkTokenReady(
    val token: NetworkAuthToken? = null,
    val exception: Exception? = null
) : EventTypeConfig(EventType.OperationDone.eventId)
