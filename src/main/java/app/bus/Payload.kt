package app.bus

/**
 * Use this interface to add custom payloads to events
 */
interface Payload
