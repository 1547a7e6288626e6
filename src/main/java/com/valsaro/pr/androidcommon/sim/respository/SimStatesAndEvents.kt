package com.valsaro.pr.androidcommon.sim.respository

/**
 * The SIM events the SIM state manager reacts to.
 */
class SimStatesAndEvents {
    enum class SimEventType {
        SIM_STATE_CHANGED
    }
}
