/*
 * Works out the current connection type and stores it in opData as network_type. Wifi is checked
 * first. Otherwise, with carrier privileges or a debuggable result from NetworkMonitor, the
 * TelephonyManager data network type is mapped to a label. With neither, no type is stored and the
 * step fails after broadcasting NoCarrierPrivilegesException.
 */
package dat.session

import android.Manifest
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import app.device.hasCarrierPrivileges
import f.g.b.network.NetworkMonitor
import com.valsaro.asdkcommons.ntp.NetworkUtils
import com.valsaro.datsdk.kiss.ResultStatus
import com.valsaro.datsdk.networkauth.events.NetworkTokenReady
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import dat.session.flow.broadcastTo
import java.io.IOException

internal class NetworkTypeOperation(val context: Context) : BaseOperation() {

    @Throws(ASDKException::class, IOException::class)
    override fun execute(opData: HashMap<String, Any?>): ResultStatus {
        super.execute(opData)
        if (NetworkUtils.isWifiConnected()) {
            opData["network_type"] = "Wifi"
        } else if (hasCarrierPrivileges(context) || NetworkMonitor.isDebuggable(context)) {
            val telephonyManager: TelephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // dataNetworkType exists from API 24 (N); older releases fall back to networkType.
            val networkType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                telephonyManager.dataNetworkType
            } else {
                telephonyManager.networkType
            }

            // For example, both HSDPA and GSM map to "3G". Any value not listed, such as
            // NETWORK_TYPE_UMTS, falls to "4G".
            opData["network_type"] = when (networkType) {
                TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
                TelephonyManager.NETWORK_TYPE_EDGE -> "Edge"
                TelephonyManager.NETWORK_TYPE_GSM -> "3G"
                TelephonyManager.NETWORK_TYPE_CDMA -> "cdma"
                TelephonyManager.NETWORK_TYPE_HSDPA -> "3G"
                else -> "4G"
            }
        } else {
            handler?.broadcastTo(NetworkTokenReady(exception = CustomException.NoCarrierPrivilegesException(
                ExceptionCode.NO_CARRIER_PRIVILEGES.errorCode,
                "Missing permission ${Manifest.permission.READ_PHONE_STATE}"
            )))
        }

        // Only the wifi and telephony branches set network_type. The path without privileges
        // therefore fails here, having broadcast one event above and another here.
        return if (opData.containsKey("network_type")) {
            ResultStatus.Success
        } else {
            handler?.broadcastTo(NetworkTokenReady(exception =
            CustomException.NoCarrierPrivilegesException(
                ExceptionCode.NO_CARRIER_PRIVILEGES.errorCode,
                "Missing permission ${Manifest.permission.ACCESS_NETWORK_STATE}"
            )))
            ResultStatus.Failed
        }
    }
}
