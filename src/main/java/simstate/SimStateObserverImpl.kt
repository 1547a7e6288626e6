package simstate

import android.content.Context
import android.telephony.TelephonyManager
import app.telephony.TelephonyHelper
import com.valsaro.pr.androidcommon.sim.respository.SimStatesAndEvents.SimEventType
import sim.getActiveCarrierNames
import sim.getNetworkOperatorName
import sim.getSimOperatorName
import sim.getSimStateString
import sim.isOnHomeNetwork

/**
 * Reads the SIM and network state from the telephony services when a SIM event comes in; the
 * fields it does not gather stay null.
 */
class SimStateObserverImpl(private val context: Context) : SimStateObserver {

    override suspend fun handleSimEvent(simEvent: SimEventType): SimStateSnapshot {
        val telephonyManager = TelephonyHelper.getTelephonyManager(context)
        val carrierNames = getActiveCarrierNames(context)
        return SimStateSnapshot(
            simState = telephonyManager.simState,
            simStateString = getSimStateString(context),
            isSimReady = telephonyManager.simState == TelephonyManager.SIM_STATE_READY,
            isCarrierTMobile = isOnHomeNetwork(context),
            networkCarrierName = getNetworkOperatorName(context),
            simCarrierName = getSimOperatorName(context),
            isNetworkRoaming = telephonyManager.isNetworkRoaming,
            simCount = carrierNames.size,
            allSimCarrierNames = carrierNames,
            simEvent = simEvent
        )
    }
}
