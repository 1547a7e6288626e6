/*
 * Holds one reading of SIM, carrier and network state, with an optional simEvent attached. Every
 * field is mutable and nullable with a null default, so a snapshot can be filled in step by step,
 * and null means not set.
 */
package simstate

import com.valsaro.pr.androidcommon.sim.respository.SimStatesAndEvents.SimEventType

data class SimStateSnapshot (
    
    var simState: Int? = null,
    var simStateString: String? = null,
    var isSimReady: Boolean? = null,
    var isCarrierTMobile: Boolean? = null,
    var networkCarrierName: String? = null,
    var simCarrierName: String? = null,
    var simCarrierId: Int? = null,
    var isNetworkRoaming: Boolean? = null,
    var isSubscriberNetworkRoaming: Boolean? = null,
    var isSwitchMultiSimTriggerReboot: Boolean? = null,
    var isMultiSimSupported: Int? = null,
    var simCount: Int? = null,
    var allSimCarrierNames: List<String>? = null,

    var eSimSupported: Boolean? = null,

    var simEvent: SimEventType? = null
)
