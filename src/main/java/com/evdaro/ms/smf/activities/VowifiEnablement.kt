package com.evdaro.ms.smf.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.evdaro.ms.smf.DegHelper
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.databinding.ActivitySprintSmfContentBinding
import com.evdaro.ms.smf.internal.deg.DegXmlParser
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.oauth.OAuthTokenImpl

/**
 * Wi-Fi calling enablement, opened with the MANAGE_WIFI_CALLING action when this app hosts it:
 * checks the entitlement through DEG and, while the emergency address or the terms are missing,
 * shows the carrier's address page named in the VoWiFi configuration. Results: RESULT_OK when
 * entitled, 101 when the user cancels, 102 on errors.
 */
class VowifiEnablement : FragmentActivity() {

    private var url: String? = null
    private var token: OAuthToken? = null
    private var subscriptionId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySprintSmfContentBinding.inflate(layoutInflater).root)
        token = OAuthTokenImpl.fromJsonString(this, intent.getStringExtra("smf_oauth_token"))
        subscriptionId = if (intent.hasExtra("smf_subscription_id")) intent.getIntExtra("smf_subscription_id", 0) else null
        retrieveStatus()
    }

    fun getUrl(): String? = url

    /**
     * Checks the entitlement again, off the main thread.
     */
    fun retrieveStatus() {
        runOnUiThread { show(AddressLoadingFragment()) }
        Thread {
            val helper = DegHelper.get(applicationContext)
            when (helper.getWifiCallingEntitlement(token, true, subscriptionId)) {
                0 -> complete(RESULT_OK, true)
                1 -> {
                    url = helper.getServiceConfiguration(token, DegHelper.SERVICE_CONFIGURATION_VOWIFI, false, subscriptionId)
                        ?.optJSONObject(DegHelper.SERVICE_CONFIGURATION_VOWIFI)?.optString(DegXmlParser.PROPERTY_ADDRESS_URL)
                    runOnUiThread { show(AddressEntryFragment()) }
                }
                else -> complete(102, true)
            }
        }.start()
    }

    fun complete(resultCode: Int, finish: Boolean) {
        setResult(resultCode)
        if (finish) {
            finish()
        }
    }

    private fun show(fragment: Fragment) {
        if (!isFinishing) {
            supportFragmentManager.beginTransaction().replace(R.id.sprint_smf_main_content, fragment).commitAllowingStateLoss()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.sprint_smf_main_content)
        if (fragment is AddressEntryFragment && fragment.attemptGoBack()) {
            return
        }
        complete(101, true)
    }
}
