/*
 * A suspending handler that turns a SIM event into a SimStateSnapshot.
 */
package simstate

import com.valsaro.pr.androidcommon.sim.respository.SimStatesAndEvents.SimEventType

interface SimStateObserver {
    suspend fun handleSimEvent(simEvent: SimEventType): SimStateSnapshot
}
