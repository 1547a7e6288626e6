/*
 * Provides one shared preferences store for DAT values. It is created lazily on first access to
 * instance and is bound to a fixed file name and the environment from AppConfig. The companion
 * object holds the key names. Its helper functions build per-client keys by joining a base key and
 * a client ID with a hyphen, so tokens for different client IDs are stored under separate keys.
 * clearAllDats drops the current client's AKA DAT token and both the plain and enriched DAT
 * tokens.
 */
package com.valsaro.datsdk.utils

import androidx.annotation.Keep
import com.valsaro.asdkcommons.ASDKEnvPrefs
import events.live.ObservableValue
import f.g.b.request.AppConfig

/**
 * Helper class for shared preferences.
 */
@Keep
class DATPrefs private constructor() : ASDKEnvPrefs(DAT_PREFERENCES_NAME, AppConfig.instance.environment) {

    /**
     * Observable for DAT change notifications.
     */
    val datChange: ObservableValue<Any> = ObservableValue()


    /**
     * Clears prefs specific to DAT
     */
    fun clearAllDats() {
        // The key is built from the client ID in AppConfig at call time, so only that client's AKA
        // DAT token is removed; AKA tokens, their time entries and keys for other client IDs
        // remain.
        remove(getAKADatTokenKey(AppConfig.instance.clientId))
        remove(PREFS_ENRICHED_DAT_TOKEN)
        remove(PREFS_DAT_TOKEN)
    }

    companion object {

        private var datPrefs: DATPrefs? = null

        @JvmStatic
        val instance: DATPrefs
            get() {
                // Double-checked locking: the outer check skips the lock once the instance exists,
                // and the inner check stops two threads that both saw null from each building an
                // instance.
                if (datPrefs == null) {
                    synchronized(this) {
                        if (datPrefs == null) {
                            datPrefs = DATPrefs()
                        }
                    }
                }
                return datPrefs!!
            }

        /**
         * Name of file in shared preferences
         */
        const val DAT_PREFERENCES_NAME = "com.valsaro.datsdk_ASDK_DAT"

        const val PREFERENCE_SUFFIX = "ASDK_FCM_HANDLER"

        const val PREFS_DAT_TOKEN = "com.valsaro.datsdk_dat_token"
        const val PREFS_DAT_PK = "com.valsaro.datsdk_dat_pk"
        const val PREFS_RSA_DEVICE_PUBLIC_KEY = "com.valsaro.datsdk_device_pub_key_rsa"
        const val PREFS_DH_DEVICE_PUBLIC_KEY = "com.valsaro.datsdk_device_pub_key_dh"
        const val PREFS_SERVER_PUBLIC_KEY = "com.valsaro.datsdk_server_pub_key"

        const val PREFS_ENRICHED_DAT_TOKEN = "com.valsaro.datsdk_EnrichedToken"
        const val PREFS_ENRICHED_TOKEN_WORKER_STARTED = "com.valsaro.datsdk_EnrichedToken.started"
        private const val PREFS_AKA_TOKEN_TIME = "com.valsaro.datsdk_aka_token.time"
        private const val PREFS_AKA_TOKEN = "com.valsaro.datsdk_aka_token"
        const val PREFS_MSISDN = "com.valsaro.datsdk_sim_msisdn"
        const val PREFS_SIM_STATE = "com.valsaro.datsdk_sim_state"
        const val PREFS_SET_NETWORK_DETAILS = "com.valsaro.datsdk_setNetworkDetails"


        /* preferences for FCM processor. */
        const val FCMID = "com.valsaro.datsdk_fcmid"
        const val APPID = "com.valsaro.datsdk_appid"
        const val PREFS_DEVICE_ID = "com.valsaro.datsdk_device_id"
        const val PREFS_AKA_TOKEN_INFO_LIST = "com.valsaro.datsdk_aka_token_info_list"

        const val APP_LANGUAGE = "com.valsaro.datsdk_applanguage"

        private const val PREFS_AKA_DAT_TOKEN = "com.valsaro.datsdk_aka_dat_token"
        /**
         * Keys are "<base>-<clientId>", so each client ID gets its own entry. For client ID "abc",
         * the AKA token key becomes "com.valsaro.datsdk_aka_token-abc".
         */
        private const val AKA_KEY_FORMAT = "%s-%s"

        /**
         * Flag for using a hardcoded MSISDN.
         */
        const val PREFS_DAT_USE_HARDCODED_MSISDN = "com.valsaro.datsdk_use_hardcoded_msisdn"


        /**
         * For client ID "abc" this gives "com.valsaro.datsdk_aka_dat_token-abc", which is the key
         * clearAllDats removes for the configured client.
         */
        @JvmStatic
        fun getAKADatTokenKey(clientId: String): String {
            return String.format(AKA_KEY_FORMAT, PREFS_AKA_DAT_TOKEN, clientId)
        }

        @JvmStatic
        fun getAKATokenKey(clientId: String): String {
            return String.format(AKA_KEY_FORMAT, PREFS_AKA_TOKEN, clientId)
        }

        @JvmStatic
        fun getAKATokenTimeKey(clientId: String): String {
            // Pairs with getAKATokenKey: one client ID yields a token key and a time key that
            // differ only in their base.
            return String.format(AKA_KEY_FORMAT, PREFS_AKA_TOKEN_TIME, clientId)
        }
    }
}
