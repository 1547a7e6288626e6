package com.valsaro.datsdk.kiss

import com.google.gson.Gson
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import dat.session.OperationDoneEvent
import dat.session.TaskOperation
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

/**
 * Runs the queued operations one at a time, each through its chain of steps, on its own thread.
 */
object KissProcessor {
    @JvmField
    val json = Gson()

    /** The last state of each operation, by name. */
    val states = ConcurrentHashMap<String, String>()

    @JvmField
    val operations = LinkedBlockingQueue<TaskOperation>()

    private val worker = Thread({
        while (true) {
            val op = operations.take()
            updateState(OperationState(op.name, RunState.Running.name))
            try {
                op.run()
                op.reset()
                updateState(OperationState(op.name, RunState.Finished.name))
            } catch (e: Exception) {
                AsdkLog.e(e)
                updateState(OperationState(op.name, RunState.Crashed.name))
            }
            op.listener?.send(OperationDoneEvent(op))
        }
    }, "KissProcessor").apply {
        isDaemon = true
        start()
    }

    @JvmStatic
    fun updateState(state: OperationState) {
        AsdkLog.d("KISS %s: %s", state.name, state.state)
        states[state.name] = state.state
    }
}
