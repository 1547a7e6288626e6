package simstate

import app.bus.BusEvent
import app.bus.EventBus
import app.bus.Payload
import registry.Registry

/**
 * Bus payload that carries one SIM state snapshot.
 */
data class SimStateData (
    var SimState: SimStateSnapshot? = null
)
    : Payload {

    /**
     * Posts this snapshot on the app's event bus, the one kept in the [Registry].
     */
    fun sendData() {
        val bus = Registry.registry.getOrPut(EventBus::class.java.name) { EventBus() } as EventBus
        bus.subject.onNext(BusEvent(SimStateData::class.java.simpleName, this))
    }
}
