package com.valsaro.datsdk.kiss

/**
 * The run state of a named operation.
 */
data class OperationState(val name: String, val state: String)
