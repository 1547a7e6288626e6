package com.valsaro.pr.androidcommon.sim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.logging.TmoLog
import com.valsaro.pr.androidcommon.sim.respository.SimStatesAndEvents.SimEventType

/**
 * Logs SIM state change broadcasts and triggers a refresh of the SIM information.
 */
open class SimStateBroadcastReceiver : BroadcastReceiver() {
    /**
     * Created on first broadcast, then reused for later broadcasts to this receiver instance.
     */
    private val simInfoHelper: SimStateManager.SimInfoHelper by lazy { SimStateManager.SimInfoHelper() }

    override fun onReceive(context: Context, intent: Intent) {

        // Build a description of the intent for the log.
        val logBuilder = StringBuilder()

        logBuilder.append("act=")
        logBuilder.append(intent.action)

        // Walk all the extras and add to msg.
        val bundle = intent.extras

        // A missing or empty bundle is logged as "(no extras)" instead of an empty bracket list.
        if (bundle != null && bundle.size() > 0) {
            logBuilder.append(" ")
            logBuilder.append("extras=[")
            for (key in bundle.keySet()) {
                // Extras whose value is null are written as "<null>" so every key still shows in
                // the log.
                val bString = bundle[key]?.toString() ?: "<null>"
                val msg = String.format("{%s=%s}", key, bString)
                logBuilder.append(msg)
                logBuilder.append(" ")
            }
            logBuilder.append("]")
        } else {
            logBuilder.append(" ")
            logBuilder.append("(no extras)")
        }

        val msg = logBuilder.toString()

        TmoLog.verbose(String.format("Detected sim state change. %s", msg))

        // Fetch the SIM information and publish it.
        simInfoHelper.getSimInformation(SimEventType.SIM_STATE_CHANGED)
    }
}
