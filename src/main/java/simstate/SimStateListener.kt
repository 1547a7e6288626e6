/*
 * A suspending callback that maps a SIM event to a SimStateSnapshot.
 */
package simstate

import com.valsaro.pr.androidcommon.sim.respository.SimStatesAndEvents.SimEventType

interface SimStateListener {
    suspend fun onSimEvent(event: SimEventType) : SimStateSnapshot
}
