package com.valsaro.datsdk.kiss

/**
 * Where an operation of the KISS queue stands.
 */
enum class RunState { Undefined, InQueue, Running, Finished, Crashed }
