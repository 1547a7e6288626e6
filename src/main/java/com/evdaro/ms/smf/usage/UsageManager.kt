package com.evdaro.ms.smf.usage

import android.content.Context
import androidx.annotation.Keep
import com.evdaro.ms.smf.exceptions.ClientException
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken

/**
 * This is the entry point to access Usage information of specific package(s) that installed on the device.
 *
 * To use this interface, the [UsageManager.getUsageStats] method must be called with OAuth Token, PackageName,
 * IntervalType, BeginTime, and EndTime.
 */
interface UsageManager {

    /**
     * Represents the request type of the usage over packages.
     */
    @Keep
    enum class UsageTypeOfRequest {
        /**
         * Requests the list of all packages that have been used for a given time interval.
         */
        ALL_PACKAGES,

        /**
         * Requests the usage information for a single package.
         */
        SINGLE_PACKAGE,

        /**
         * Requests the list of packages usage information for a given time interval.
         */
        LIST_PACKAGES
    }

    /**
     * Returns a list of [UsageStatsInfo] for the provided package name for the provided interval type,
     * begin time stamp and end time stamp. Returns empty list otherwise.
     *
     * @param token the Token to be used to verify the identity with server.
     * @param packageName The package name of the targeted app for which usage information is needed.
     * @param intervalType the Interval type to which need to return the usage data
     * @param queryBeginTime the Begin time (EPOCH time) from which need to return the usage data.
     * @param queryEndTime the end time (EPOCH time) to which need to return the usage data.
     * @return the List of `UsageStatsInfo` for the provided package name with last used, duration,
     * first TimeStamp, last TimeStamp and status. Returns empty list otherwise
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            RecoverableAuthException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    /**
     * Token-based lookup for one package. A null or empty packageName asks for every package
     * (ALL_PACKAGES), not for nothing. The call returns an empty list when the client API level is
     * below 13, when the local call gives no result, or when the reply has no "usageStatsList"
     * key.
     */
    fun getUsageStats(
            token: OAuthToken?,
            packageName: String?,
            intervalType: Int,
            queryBeginTime: Long,
            queryEndTime: Long
    ): List<UsageStatsInfo>

    /**
     * Returns a list of [UsageStatsInfo] for the provided package name list for the provided interval type,
     * begin time stamp and end time stamp.
     * Returns empty list otherwise.
     *
     * @param token the Token to be used to verify the identity with server.
     * @param packageNameList The package names List of the targeted apps for which usage information is needed.
     * @param intervalType the Interval type to which need to return the usage data
     * @param queryBeginTime the Begin time (EPOCH time) from which need to return the usage data.
     * @param queryEndTime the end time (EPOCH time) to which need to return the usage data.
     * @return the List of `UsageStatsInfo` for the provided package names with last used, duration,
     * first TimeStamp, last TimeStamp and status. Returns empty list otherwise.
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            RecoverableAuthException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    /**
     * List-based lookup. A null or empty list asks for every package (ALL_PACKAGES), and any other
     * list is sent as LIST_PACKAGES. RecoverableAuthException can escape from this overload
     * because no token refresh is tried here.
     */
    fun getUsageStats(
            token: OAuthToken?,
            packageNameList: ArrayList<String>?,
            intervalType: Int,
            queryBeginTime: Long,
            queryEndTime: Long
    ): List<UsageStatsInfo>

    /**
     * Returns a list of [UsageStatsInfo] for the provided package name for the provided interval type,
     * begin time stamp and end time stamp. Returns empty list otherwise.
     *
     * @param clientId the Client Id used to obtain the Token to be used to verify the identity with server.
     * @param clientSecret the Client Secret used to obtain the Token to be used to verify the identity with server.
     * @param intervalType the Interval type to which need to return the usage data.
     * @param packageName The package name of the targeted app for which usage information is needed.
     * @param queryBeginTime the Begin time (EPOCH time) from which need to return the usage data.
     * @param queryEndTime the end time (EPOCH time) to which need to return the usage data.
     *
     * @return the List of `UsageStatsInfo` for the provided package name with last used, duration,
     * first TimeStamp, last TimeStamp and status. Returns empty list otherwise.
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    /**
     * Credential-based variant. A token is fetched from clientId and clientSecret. A
     * RecoverableAuthException is caught and ends in an empty list, which is why it is absent from
     * the throws list. Auth and client exceptions other than RecoverableAuthException still
     * propagate.
     */
    fun getUsageStats(
            clientId: String,
            clientSecret: String,
            packageName: String?,
            intervalType: Int,
            queryBeginTime: Long,
            queryEndTime: Long
    ): List<UsageStatsInfo>

    /**
     * Returns a list of [UsageStatsInfo] for the provided package name list for the provided interval type,
     * begin time stamp and end time stamp. Returns empty list otherwise.
     *
     * @param clientId the Client Id used to obtain the Token to be used to verify the identity with server.
     * @param clientSecret the Client Secret used to obtain the Token to be used to verify the identity with server.
     * @param packageNameList The package names List of the targeted apps for which usage information is needed.
     * @param intervalType the Interval type to which need to return the usage data.
     * @param queryBeginTime the Begin time (EPOCH time) from which need to return the usage data.
     * @param queryEndTime the end time (EPOCH time) to which need to return the usage data.
     * @return the List<UsageStatsInfo> form specific interval with last used, duration, first TimeStamp,
     * last TimeStamp and status
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    /**
     * Credential-based list variant. The request type follows the same rule as the token overload:
     * a null or empty list means ALL_PACKAGES.
     */
    fun getUsageStats(
            clientId: String,
            clientSecret: String,
            packageNameList: ArrayList<String>?,
            intervalType: Int,
            queryBeginTime: Long,
            queryEndTime: Long
    ): List<UsageStatsInfo>

    /**
     * Returns a list of [UsageStorageStatsInfo] for the provided package names.
     *
     * @param token the Token to be used to verify the identity with server.
     * @param packageName The package name of the targeted app for which usage information is needed.
     * @return the List of `UsageStorageStatsInfo` for the provided apps with totalBytes, dataBytes, cacheBytes,
     * status. Returns empty list otherwise.
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            RecoverableAuthException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    /**
     * Storage stats require client API level 18, unlike usage stats, which require 13. A package
     * name that is not blank is trimmed before it is sent. A null or empty name asks for all
     * packages.
     */
    fun getUsageStorageStats(
            token: OAuthToken?,
            packageName: String?
    ): List<UsageStorageStatsInfo>

    /**
     * Returns a list of [UsageStorageStatsInfo] for the provided package names.
     *
     * @param token the Token to be used to verify the identity with server.
     * @param packageNameList The package names List of the targeted apps for which usage information is needed.
     * @return the List of `UsageStorageStatsInfo` for the provided apps, the List could be empty.
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            RecoverableAuthException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    /**
     * A null or empty list asks for all packages. Names in the list are sent as given, without
     * trimming.
     */
    fun getUsageStorageStats(
            token: OAuthToken?,
            packageNameList: ArrayList<String>?
    ): List<UsageStorageStatsInfo>

    /**
     * Returns a list of [UsageStorageStatsInfo] for the provided package names.
     * Returns empty list otherwise.
     *
     * @param clientId the Client Id used to obtain the Token to be used to verify the identity with server.
     * @param clientSecret the Client Secret used to obtain the Token to be used to verify the identity with server.
     * @param packageName The package name of the targeted app for which usage information is needed.
     *
     * @return the List of `UsageStorageStatsInfo` for the provided package name with totalBytes, dataBytes,
     * cacheBytes, status. Returns empty list otherwise.
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    /**
     * The token is obtained from the credentials. A RecoverableAuthException is swallowed and
     * results in an empty list.
     */
    fun getUsageStorageStats(
            clientId: String,
            clientSecret: String,
            packageName: String?
    ): List<UsageStorageStatsInfo>

    /**
     * Returns a list of [UsageStorageStatsInfo] for the provided package names.
     *
     * @param clientId the Client Id used to obtain the Token to be used to verify the identity with server.
     * @param clientSecret the Client Secret used to obtain the Token to be used to verify the identity with server.
     * @param packageNameList The package names List of the targeted apps for which usage information is needed.
     * @return the List of `UsageStorageStatsInfo` for the provided package name with totalBytes, dataBytes, cacheBytes,
     * status. Returns empty list otherwise.
     */
    @Throws(
            GenericErrorException::class,
            MissingParameterException::class,
            UnrecoverableAuthException::class,
            ClientException::class
    )
    /**
     * The credential-based list variant handles RecoverableAuthException the same way as the
     * single-package credential variant.
     */
    fun getUsageStorageStats(
            clientId: String,
            clientSecret: String,
            packageNameList: ArrayList<String>?
    ): List<UsageStorageStatsInfo>

    /**
     * The INTERVAL_* values are passed through unchanged as the "intervalType" Int. They are not
     * checked against this range anywhere in the calls shown.
     */
    companion object {

        /**
         * Interval type specifies the period of time for the usage reporting. there will be multiple values
         * i.e. Daily, weekly, Monthly, yearly and best effort.
         */
        const val INTERVAL_DAILY = 0
        /**
         * Interval type specifies the period of time for the usage reporting. there will be multiple values
         * i.e. Daily, weekly, Monthly, yearly and best effort.
         */
        const val INTERVAL_WEEKLY = 1
        /**
         * Interval type specifies the period of time for the usage reporting. there will be multiple values
         * i.e. Daily, weekly, Monthly, yearly and best effort.
         */
        const val INTERVAL_MONTHLY = 2
        /**
         * Interval type specifies the period of time for the usage reporting. there will be multiple values
         * i.e. Daily, weekly, Monthly, yearly and best effort.
         */
        const val INTERVAL_YEARLY = 3
        /**
         * Interval type specifies the period of time for the usage reporting. there will be multiple values
         * i.e. Daily, weekly, Monthly, yearly and best effort.
         */
        const val INTERVAL_BEST = 4

        /**
         * Return [UsageManager] object for a specific context
         *
         * @param context the applicationContext
         * @return [UsageManager] object needed to access needed usage function
         */
        fun get(context: Context): UsageManager = UsageManagerImpl.get(context)
    }
}
