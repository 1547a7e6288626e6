package app.bus

/**
 * An event to be broadcast on the event bus.
 * @param name the event name
 * @param payload an optional payload to serve as additional data for downstream consumers
 */
class BusEvent(val name: String, val payload: Payload?) {
    /**
     * Prints only the name when there is no payload, otherwise "name: payload" using the payload's
     * own toString.
     */
    override
    fun toString(): String = if(payload == null) name else "$name: $payload"
}
