/*
 * Resolves the SIM state for a SIM event on a background coroutine through an injected
 * SimStateObserver, then publishes the result by filling in and sending a SimStateData.
 */
package com.valsaro.pr.androidcommon.sim

import app.logging.AppLog
import com.valsaro.pr.androidcommon.sim.respository.SimStatesAndEvents.SimEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import simstate.SimStateData
import simstate.SimStateObserver

object SimStateManager {

    /**
     * Resolves the current SIM information and publishes it on the event bus.
     */
    open class SimInfoHelper : KoinComponent {
        /**
         * Koin resolves the observer only when value is first read, which happens inside the
         * coroutine.
         */
        private val simInfoLazy: Lazy<SimStateObserver> = inject()

        fun getSimInformation(simEventType: SimEventType) {
            // Each call starts its own coroutine, so the caller returns at once and results from
            // overlapping calls may be published in any order.
            CoroutineScope(Dispatchers.Default).launch {
                // Resolve the SIM state for the event
                val simStateInfo = simInfoLazy.value.handleSimEvent(simEventType)
                AppLog.d("simStateInfo: $simStateInfo")
                val simStateData = SimStateData()
                simStateData.SimState = simStateInfo
                simStateData.sendData()
            }
        }

    }
}
