package com.valsaro.datsdk.kiss

/**
 * The kinds of events the steps broadcast, by id.
 */
enum class EventType(val eventId: Int) { Undefined(0), Status(1), OperationDone(2) }
