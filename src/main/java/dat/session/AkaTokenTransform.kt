/*
 * Turns an NTP time result into the observable that supplies an AKA token for the owner
 * DatTokenProvider. apply first saves the SIM MSISDN in the owner's prefs under a fixed key. It
 * then reuses the stored token through requestAkaToken when that token is still considered valid
 * and no refresh is forced. Otherwise it runs AkaCallable and passes its output to
 * CarrierTokenSaver.
 */
package dat.session

import f.g.b.request.AppConfig
import app.util.ChartRenderer
import com.valsaro.commonssdk.ntp.TimeInfo
import com.valsaro.datsdk.utils.DATPrefs
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

class AkaTokenTransform(private val owner: DatTokenProvider, private val forceRefreshAkaToken: Boolean, private val akaChallengeEnabled: Boolean):
    Function<TimeInfo, Observable<*>> {
    @Throws(ASDKException::class)
    override fun apply(ntpInfo: TimeInfo): Observable<*> {

        owner.prefs.writeString("com.valsaro.datsdk_sim_msisdn", ChartRenderer.readSimMsisdn(owner.context))
        if(isValidAkaToken() && !forceRefreshAkaToken) {
            return owner.requestAkaToken(akaChallengeEnabled)
        }
        return AkaCallable(owner.context).asObservable().flatMap(CarrierTokenSaver(akaChallengeEnabled, owner))
    }

    private fun isValidAkaToken(): Boolean {
        var isValidToken = false
        var tokenKey = ""
        val existingExpiryKey = DATPrefs.getAKATokenKey(AppConfig.instance.clientId)
        val existingAkaToken = owner.prefs.readString(existingExpiryKey)
        // A null or empty stored token is invalid, and its age is not checked.
        if (existingAkaToken?.isNotEmpty() == true) {
            isValidToken = true
            tokenKey = DATPrefs.getAKATokenTimeKey(AppConfig.instance.clientId)
            val currentTime = System.currentTimeMillis()
            val tokenTime = owner.prefs.readLong(tokenKey)
            // toDays truncates, so a token stored 71 hours ago counts as 2 days and stays valid,
            // while one stored exactly 72 hours ago counts as 3 and is treated as expired.
            val days = TimeUnit.MILLISECONDS.toDays(currentTime - tokenTime)
            if (days >= 3) {
                //Token may have expired
                isValidToken = false
                AsdkLog.d("AKA Token may be expired")
            }
        }
        return isValidToken
    }
}
