package dat.session

import android.content.Context
import com.valsaro.datsdk.kiss.ResultStatus
import com.valsaro.datsdk.networkauth.events.NetworkTokenReady
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import dat.session.flow.broadcastTo
import java.io.IOException

/**
 * Handles an uncaught exception of a task.
 *
 * If the op data holds one under "task uncaught exception", it is wrapped in an [ASDKException]
 * and sent as a [NetworkTokenReady] event via [broadcastTo].
 * The operation always fails.
 */
class UncaughtExceptionOp(context: Context) : BaseOperation() {
    @Throws(ASDKException::class, IOException::class)
    override fun execute(opData: HashMap<String, Any?>): ResultStatus {
        super.execute(opData)
        // When no exception is present nothing is broadcast, but the result is still Failed.
        if (opData.containsKey("task uncaught exception")) {
            // Any other value type under this key makes the cast throw.
            val exception = opData.get("task uncaught exception") as Exception
            handler?.let { it ->
                it.broadcastTo(NetworkTokenReady(exception = ASDKException(exception)))
            }
        }
        // Always fails, so the flow never continues past this operation.
        return ResultStatus.Failed
    }
}
