package simstate

import app.bus.Payload

/**
 * Bus payload that carries one SIM state snapshot.
 */
data class SimStateData (
    var SimState: SimStateSnapshot? = null
)
    : Payload
