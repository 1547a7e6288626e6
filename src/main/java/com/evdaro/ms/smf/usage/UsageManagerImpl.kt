package com.evdaro.ms.smf.usage

import android.content.Context
import android.os.Bundle
import logging.TreeLogger
import com.evdaro.ms.smf.BaseManager
import com.evdaro.ms.smf.SprintServices
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken
import com.evdaro.ms.smf.usage.UsageManager.UsageTypeOfRequest
import org.json.JSONArray
import org.json.JSONException

/**
 * Internal implementation of the [UsageManager]
 */
internal class UsageManagerImpl private constructor(context: Context) : BaseManager(context.applicationContext), UsageManager {
    /**
     * Built from the application context, so the singleton does not hold on to an Activity.
     */
    private val sprintServices: SprintServices = SprintServices.get(context.applicationContext)

    companion object {
        // Volatile, so that the unlocked first read in get() sees an instance that is fully
        // constructed.
        @Volatile
        private var instance: UsageManagerImpl? = null

        // Double-checked locking. The second null check inside synchronized stops two racing
        // threads from each creating an instance. Only the first caller's context is ever used.
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: UsageManagerImpl(context).also {
                instance = it
            }
        }
    }

    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            RecoverableAuthException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    /**
     * Shared worker for all usage-stat overloads. It sends local call 105 with the bundle keys
     * below. The token is optional and is only added when it is non-null. The method returns an
     * empty list on a null reply, a missing key or malformed JSON.
     */
    private fun requestUsageStats(
            token: OAuthToken?,
            packageNameList: ArrayList<String>?,
            intervalType: Int,
            queryBeginTime: Long,
            queryEndTime: Long,
            typeOfRequest: UsageTypeOfRequest
    ): List<UsageStatsInfo> {
        // The level is checked again here as well as in every caller, because the credential path
        // reaches this point after auth calls.
        if (sprintServices.clientApiLevel >= 13) {
            val params = Bundle()
            if (token != null) {
                params.putString("smf_oauth_token", token.toJsonString())
            }
            // A null list is stored as null. The request type, not the list, tells the service
            // whether all packages are meant.
            params.putStringArrayList("callingPackageName", packageNameList)
            params.putInt("intervalType", intervalType)
            params.putLong("begintime", queryBeginTime)
            params.putLong("endtime", queryEndTime)
            // The enum is sent as Serializable, so the receiving side has to know
            // UsageTypeOfRequest.
            params.putSerializable("type", typeOfRequest)
            val usageStatsList = sprintServices.local(105, params)
                    ?: return emptyList()

            try {
                val usageStatsInfoList = ArrayList<UsageStatsInfo>()
                // If the key is absent, the method drops through to the failure log and returns an
                // empty list, not an error.
                if (usageStatsList.has("usageStatsList")) {
                    TreeLogger.verbose("getUsageStats(): Returning the retrieved Package Usage Stats object: %s from the client", usageStatsList)
                    // The array comes back as a string inside the reply and is parsed a second
                    // time.
                    val jsonArrayString = usageStatsList.optString("usageStatsList")
                    val usageStatsInfoJSONArray = JSONArray(jsonArrayString)
                    for (index in 0 until usageStatsInfoJSONArray.length()) {
                        // getJSONObject throws when an element is not an object. The catch below
                        // then drops the whole list, including rows already parsed.
                        val usageStatsInfo = usageStatsInfoJSONArray.getJSONObject(index)
                        // The opt* getters default missing fields to "" or 0 rather than throwing.
                        // The reply keys "begintime" and "endtime" become firstTimeStamp and
                        // lastTimeStamp.
                        usageStatsInfoList.add(
                                UsageStatsInfo(
                                        usageStatsInfo.optString("callingPackageName"),
                                        usageStatsInfo.optInt("status"),
                                        usageStatsInfo.optLong("lastTimeUsed"),
                                        usageStatsInfo.optLong("totalTimeInForeground"),
                                        usageStatsInfo.optLong("begintime"),
                                        usageStatsInfo.optLong("endtime")
                                )
                        )
                    }
                    // This loop only logs. It does not change the list.
                    for (usageStatsInfo in usageStatsInfoList) {
                        TreeLogger.verbose("getUsageStats(): Results: %s", usageStatsInfo.toString())
                    }
                    return usageStatsInfoList
                }
            } catch (jse: JSONException) {
                TreeLogger.error(jse, "getUsageStats(): JSONObject issue:")
            }
        }
        TreeLogger.verbose("getUsageStats(): Failed to retrieve Package Usage Information")
        return emptyList()
    }

    /**
     * Public function to get usage info of certain package from the provided interval type,
     * begin time stamp and end time stamp for the given tokens.
     *
     * @param token the Token to be used to verify the identity with server.
     * @param packageName The package name of the targeted app for which usage information is needed.
     * @param intervalType the Interval type to which need to return the usage data
     * @param queryBeginTime the Begin time (EPOCH time) from which need to return the usage data.
     * @param queryEndTime the end time (EPOCH time) to which need to return the usage data.
     * @return the List of usage stats info for a specific package, empty list otherwise
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            RecoverableAuthException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    override fun getUsageStats(
            token: OAuthToken?,
            packageName: String?,
            intervalType: Int,
            queryBeginTime: Long,
            queryEndTime: Long
    ): List<UsageStatsInfo> {
        if (sprintServices.clientApiLevel >= 13) {
            val packageNameList = arrayListOf<String>()
            val typeOfRequest: UsageTypeOfRequest
            // An empty string is treated the same as null, so "" asks for all packages and is
            // never sent as a name.
            if (packageName.isNullOrEmpty()) {
                typeOfRequest = UsageTypeOfRequest.ALL_PACKAGES
            } else {
                typeOfRequest = UsageTypeOfRequest.SINGLE_PACKAGE
                // This name is not trimmed, unlike the storage variants.
                packageNameList.add(packageName)
            }
            return requestUsageStats(token, packageNameList, intervalType, queryBeginTime, queryEndTime, typeOfRequest)
        }
        TreeLogger.verbose("getUsageStats(): Failed to retrieve Package Usage Information")
        return emptyList()
    }

    /**
     * This method is getting called to make an api call in smf for a request of the usage info
     * of a certain package
     *
     * @param clientId the Client Id used to obtain the Token to be used to verify the identity with server.
     * @param clientSecret the Client Secret used to obtain the Token to be used to verify the identity with server.
     * @param packageName The package name of the targeted app for which usage information is needed.
     * @param intervalType the Interval type to which need to return the usage data
     * @param queryBeginTime the Begin time (EPOCH time) from which need to return the usage data.
     * @param queryEndTime the end time (EPOCH time) to which need to return the usage data.
     * @return the List of [UsageStatsInfo] for a specific package, empty list otherwise
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    override fun getUsageStats(
            clientId: String,
            clientSecret: String,
            packageName: String?,
            intervalType: Int,
            queryBeginTime: Long,
            queryEndTime: Long
    ): List<UsageStatsInfo> {
        if (sprintServices.clientApiLevel >= 13) {
            val packageNameList = arrayListOf<String>()
            val typeOfRequest: UsageTypeOfRequest = if (packageName.isNullOrEmpty()) {
                UsageTypeOfRequest.ALL_PACKAGES
            } else {
                packageNameList.add(packageName)
                UsageTypeOfRequest.SINGLE_PACKAGE
            }
            var token: OAuthToken? = null
            try {
                // retrieveToken can throw RecoverableAuthException. In that case token is still
                // null at the catch, so the refresh branch yields null and the method returns an
                // empty list.
                token = retrieveToken(clientId, clientSecret)
                TreeLogger.verbose("getUsageStats(): Token is: %s", token)
                // A null token gives an empty list and no exception.
                if (token != null) {
                    return requestUsageStats(token, packageNameList, intervalType, queryBeginTime, queryEndTime, typeOfRequest)
                }
            } catch (recoverableEx: RecoverableAuthException) {
                TreeLogger.error(recoverableEx, "getUsageStats(): Refreshing Token")
                try {
                    // Only the refresh call's RecoverableAuthException is swallowed. Other
                    // exceptions propagate.
                    token = if (token == null) null else refreshToken(token)
                    if (token != null) {
                        return requestUsageStats(token, packageNameList, intervalType, queryBeginTime, queryEndTime, typeOfRequest)
                    }
                } catch (e: RecoverableAuthException) {
                }
            }
        }
        TreeLogger.verbose("getUsageStats(): Failed to retrieve Package Usage Information")
        return emptyList()
    }

    /**
     * This method is getting called to make an api call in smf for a request of the usage storage
     * info of a certain package
     *
     * @param clientId the Client Id used to obtain the Token to be used to verify the identity with server.
     * @param clientSecret the Client Secret used to obtain the Token to be used to verify the identity with server.
     * @param packageName The package name of the targeted app for which usage information is needed.
     * @return the List of [UsageStorageStatsInfo] for a specific package, the List could be empty
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    override fun getUsageStorageStats(
            clientId: String,
            clientSecret: String,
            packageName: String?
    ): List<UsageStorageStatsInfo> {
        // Storage stats need API level 18 or higher, a higher bar than usage stats, which need 13.
        if (sprintServices.clientApiLevel >= 18) {
            val packageNameList = arrayListOf<String>()
            val typeOfRequest: UsageTypeOfRequest = if (packageName.isNullOrEmpty()) {
                UsageTypeOfRequest.ALL_PACKAGES
            } else {
                // The name is trimmed before sending, so " a.b " is sent as "a.b". A name made
                // only of spaces passes the emptiness check and is sent as "".
                packageNameList.add(packageName.trim())
                UsageTypeOfRequest.SINGLE_PACKAGE
            }
            var token: OAuthToken? = null
            try {
                token = retrieveToken(clientId, clientSecret)
                TreeLogger.verbose("getUsageStorageStats(): Token is: %s", token)
                if (token != null) {
                    return requestUsageStorageStats(token, packageNameList, typeOfRequest)
                }
            } catch (recoverableEx: RecoverableAuthException) {
                TreeLogger.error(recoverableEx, "getUsageStorageStats(): Refreshing Token")
                try {
                    token = if (token == null) null else refreshToken(token)
                    if (token != null) {
                        return requestUsageStorageStats(token, packageNameList, typeOfRequest)
                    }
                } catch (e: RecoverableAuthException) {
                }
            }
        }
        TreeLogger.verbose("getUsageStorageStats(): Failed to retrieve Package Usage Information")
        return emptyList()
    }

    /**
     * This method gets called to make an api call in smf for a request over required package list.
     * the packages would be per-interval type and other specific fields such as last used, duration, timestamps.
     * The queryBeginTime and queryEndTime is used to specify the start and end time stamp for each requested
     * package.
     *
     * @param token the Token to be used to verify the identity with server.
     * @param packageNameList The package names List of the targeted apps for which usage information is needed.
     * @param intervalType the Interval type to which need to return the usage data
     * @param queryBeginTime the Begin time (EPOCH time) from which need to return the usage data.
     * @param queryEndTime the end time (EPOCH time) to which need to return the usage data.
     * @return the List of [UsageStatsInfo] form specific interval with last used, duration, first TimeStamp,
     *  last TimeStamp and status.Returns empty list otherwise.
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            RecoverableAuthException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    override fun getUsageStats(
            token: OAuthToken?,
            packageNameList: ArrayList<String>?,
            intervalType: Int,
            queryBeginTime: Long,
            queryEndTime: Long
    ): List<UsageStatsInfo> {
        if (sprintServices.clientApiLevel >= 13) {
            // This calls the worker directly with no token refresh, so auth exceptions reach the
            // caller.
            return requestUsageStats(
                    token,
                    packageNameList,
                    intervalType,
                    queryBeginTime,
                    queryEndTime,
                    if (packageNameList?.isNullOrEmpty() == false) UsageTypeOfRequest.LIST_PACKAGES else UsageTypeOfRequest.ALL_PACKAGES
            )
        }
        TreeLogger.verbose("getUsageStats(): Failed to retrieve Package Usage Information for provided list")
        return emptyList()
    }

    /**
     * This method is getting called to make an api call in smf for a request of the usage info
     * of certain package name that provided by the partner app after retrieving specific tokens.
     *
     * @param clientId the Client Id used to obtain the Token to be used to verify the identity with server.
     * @param clientSecret the Client Secret used to obtain the Token to be used to verify the identity with server.
     * @param packageNameList The package names List of the targeted apps for which usage information is needed.
     * @param intervalType the Interval type to which need to return the usage data
     * @param queryBeginTime the Begin time (EPOCH time) from which need to return the usage data.
     * @param queryEndTime the end time (EPOCH time) to which need to return the usage data.
     * @return the List of [UsageStatsInfo] for the provided packages, empty list otherwise
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    override fun getUsageStats(
            clientId: String,
            clientSecret: String,
            packageNameList: ArrayList<String>?,
            intervalType: Int,
            queryBeginTime: Long,
            queryEndTime: Long
    ): List<UsageStatsInfo> {
        if (sprintServices.clientApiLevel >= 13) {
            val typeOfRequest: UsageTypeOfRequest =
                    if (packageNameList?.isNullOrEmpty() == false) UsageTypeOfRequest.LIST_PACKAGES else UsageTypeOfRequest.ALL_PACKAGES
            var token: OAuthToken? = null
            try {
                token = retrieveToken(clientId, clientSecret)
                TreeLogger.verbose("getUsageStats(): Token is: %s", token)
                if (token != null) {
                    // The same retrieve-then-refresh flow as the single-package credential
                    // variant. The caller's list is passed through unchanged.
                    return requestUsageStats(token, packageNameList, intervalType, queryBeginTime, queryEndTime, typeOfRequest)
                }
            } catch (recoverableEx: RecoverableAuthException) {
                TreeLogger.error(recoverableEx, "getUsageStats(): Refreshing Token")
                try {
                    token = if (token == null) null else refreshToken(token)
                    if (token != null) {
                        return requestUsageStats(token, packageNameList, intervalType, queryBeginTime, queryEndTime, typeOfRequest)
                    }
                } catch (e: RecoverableAuthException) {
                }
            }
        }
        TreeLogger.verbose("getUsageStats(): Failed to retrieve Package Usage Information for provided list")
        return emptyList()
    }

    /**
     * This method gets called to make an api call in smf for a request of a single package.
     * If no package is specified, all packages are requested.
     *
     * @param token the Token to be used to verify the identity with server.
     * @param packageName The package name of the targeted app for which usage information is needed.
     * @return the List of [UsageStorageStatsInfo] for a specific package, the List could be empty
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            RecoverableAuthException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    override fun getUsageStorageStats(
            token: OAuthToken?,
            packageName: String?
    ): List<UsageStorageStatsInfo> {
        if (sprintServices.clientApiLevel >= 18) {
            val packageNameList = arrayListOf<String>()
            val typeOfRequest: UsageTypeOfRequest = if (packageName.isNullOrEmpty()) {
                UsageTypeOfRequest.ALL_PACKAGES
            } else {
                packageNameList.add(packageName.trim())
                UsageTypeOfRequest.SINGLE_PACKAGE
            }
            // The token may be null. In that case the bundle carries no "smf_oauth_token" entry.
            return requestUsageStorageStats(token, packageNameList, typeOfRequest)
        }
        TreeLogger.verbose("getUsageStorageStats(): Failed to retrieve Package Usage Information")
        return emptyList()
    }

    /**
     * This method gets called to make an api call in smf for a request over required package list.
     * If the list is null or empty, all packages are requested.
     *
     * @param token the Token to be used to verify the identity with server.
     * @param packageNameList The package names List of the targeted apps for which usage information is needed.
     * @return the List of [UsageStorageStatsInfo] for a specific package, the List could be empty
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            RecoverableAuthException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    override fun getUsageStorageStats(
            token: OAuthToken?,
            packageNameList: ArrayList<String>?
    ): List<UsageStorageStatsInfo> {
        if (sprintServices.clientApiLevel >= 18) {
            // List names are not trimmed here, unlike the single-name path.
            return requestUsageStorageStats(
                    token,
                    packageNameList,
                    if (packageNameList?.isNullOrEmpty() == false) UsageTypeOfRequest.LIST_PACKAGES else UsageTypeOfRequest.ALL_PACKAGES
            )
        }
        TreeLogger.verbose("getUsageStorageStats(): Failed to retrieve Package Usage Information for provided list")
        return emptyList()
    }

    /**
     * This method is getting called to make an api call in smf for a request of the usage storage
     * info of certain package names after retrieving specific tokens.
     *
     * @param clientId the Client Id used to obtain the Token to be used to verify the identity with server.
     * @param clientSecret the Client Secret used to obtain the Token to be used to verify the identity with server.
     * @param packageNameList The package names List of the targeted apps for which usage information is needed.
     * @return the List of [UsageStorageStatsInfo] for the provided packages, the List could be empty
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    override fun getUsageStorageStats(
            clientId: String,
            clientSecret: String,
            packageNameList: ArrayList<String>?
    ): List<UsageStorageStatsInfo> {
        if (sprintServices.clientApiLevel >= 18) {
            val typeOfRequest: UsageTypeOfRequest =
                    if (packageNameList?.isNullOrEmpty() == false) UsageTypeOfRequest.LIST_PACKAGES else UsageTypeOfRequest.ALL_PACKAGES
            var token: OAuthToken? = null
            try {
                token = retrieveToken(clientId, clientSecret)
                TreeLogger.verbose("getUsageStorageStats(): Token is: %s", token)
                if (token != null) {
                    return requestUsageStorageStats(token, packageNameList, typeOfRequest)
                }
            } catch (recoverableEx: RecoverableAuthException) {
                TreeLogger.error(recoverableEx, "getUsageStorageStats(): Refreshing Token")
                try {
                    token = if (token == null) null else refreshToken(token)
                    if (token != null) {
                        return requestUsageStorageStats(token, packageNameList, typeOfRequest)
                    }
                } catch (e: RecoverableAuthException) {
                }
            }
        }
        TreeLogger.verbose("getUsageStorageStats(): Failed to retrieve Package Usage Information for provided list")
        return emptyList()
    }

    /**
     * This method gets called to make an api call in smf for a request over required package list.
     * The request type tells whether a single package, a list of packages or all packages are requested.
     *
     * @param packageNameList The package names List of the targeted apps for which usage information is needed.
     * @param token the Token to be used to verify the identity with server.
     * @param typeOfRequest The request type
     * @return the List of [UsageStorageStatsInfo] for a specific package, the List could be empty
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            RecoverableAuthException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    /**
     * Shared worker for storage stats. It uses local call 110, carries no interval or time bounds,
     * and has the same empty-list fallbacks as requestUsageStats.
     */
    private fun requestUsageStorageStats(
            token: OAuthToken?,
            packageNameList: ArrayList<String>?,
            typeOfRequest: UsageTypeOfRequest
    ): List<UsageStorageStatsInfo> {
        if (sprintServices.clientApiLevel >= 18) {
            val params = Bundle()
            if (token != null) {
                params.putString("smf_oauth_token", token.toJsonString())
            }
            params.putStringArrayList("callingPackageName", packageNameList)
            params.putSerializable("type", typeOfRequest)
            // A null reply returns at once, without the failure log.
            val usageStorageStatsList = sprintServices.local(110, params)
                    ?: return emptyList()
            try {
                val usageStorageStatsInfoList = ArrayList<UsageStorageStatsInfo>()
                if (usageStorageStatsList.has("usageStorageStatsList")) {
                    TreeLogger.verbose("getUsageStorageStats(): Returning the retrieved Package Storage Stats object: %s from the client", usageStorageStatsList)
                    val jsonArrayString = usageStorageStatsList.optString("usageStorageStatsList")
                    val usageStorageStatsInfoJSONArray = JSONArray(jsonArrayString)
                    for (index in 0 until usageStorageStatsInfoJSONArray.length()) {
                        // A non-object element throws JSONException and discards every row parsed
                        // so far.
                        val usageStorageStatsInfo = usageStorageStatsInfoJSONArray.getJSONObject(index)
                        // The argument order must match the UsageStorageStatsInfo constructor:
                        // package, status, packageBytes, cache, data, total. Missing fields become
                        // 0.
                        usageStorageStatsInfoList.add(
                                UsageStorageStatsInfo(
                                        usageStorageStatsInfo.optString("callingPackageName"),
                                        usageStorageStatsInfo.optInt("status"),
                                        usageStorageStatsInfo.optLong("packageBytes"),
                                        usageStorageStatsInfo.optLong("packageCacheBytes"),
                                        usageStorageStatsInfo.optLong("packageDataBytes"),
                                        usageStorageStatsInfo.optLong("packageTotalBytes")
                                )
                        )
                    }
                    for (usageStorageStatsInfo in usageStorageStatsInfoList) {
                        TreeLogger.verbose("getUsageStorageStats(): Results: %s", usageStorageStatsInfo.toString())
                    }
                    return usageStorageStatsInfoList
                }
            } catch (jse: JSONException) {
                TreeLogger.error(jse, "getUsageStorageStats(): JSONObject issue:")
            }
        }
        TreeLogger.verbose("getUsageStorageStats(): Failed to retrieve Package Usage Storage Information")
        return emptyList()
    }
}
