package com.valsaro.commonssdk.ntp

import androidx.annotation.Keep

import com.valsaro.asdkcommons.ASDKPrefs
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

import exception.factory.ExceptionFactory

/**
* Used to access time related data stored on the device.
*/
@Keep
class NetworkTimePrefs private constructor() :
    ASDKPrefs(NETWORK_PREFERENCES_NAME) {

    /**
     * Check if a network time value has been saved to Shared Preferences.
     * containsTime() returning true indicates that the time value can be fetched and used
     * by the hosting device.
     *
     * @return boolean true, if exists. False, otherwise
     */
    fun containsTime(): Boolean {
        AsdkLog.v("containsTime()")
        // Zero is the default for a missing key, so a stored value of zero also reads as absent.
        val time = readLong(PREFS_NETWORK_TIME_KEY, 0)
        return time != 0L
    }

    /**
     * Deletes or clears the time information stored in this SharedPreferences file
     *
     */
    fun deleteTime() {
        AsdkLog.v("deleteTime()")
        remove(PREFS_NETWORK_TIME_KEY)
    }

    /**
     * Deletes or clears all time related information saved in this SharedPreferences file
     *
     */
    fun deleteTimeInfo() {
        AsdkLog.v("deleteTimeInfo()")
        remove(PREFS_NETWORK_TIME_KEY)
        remove(PREFS_NETWORK_ELAPSED_TIME_KEY)
        remove(PREFS_NETWORK_ROUND_TRIP_TIME_KEY)
    }

    /**
     * Returns the stored network time value from SharedPreferences
     *
     * @return Stored time value, Ex: 1504936621812
     * @throws ASDKException, if no time value is stored
     */
    @Throws(ASDKException::class)
    fun getTime(): Long {
        AsdkLog.v("getTime()")
        val time = readLong(PREFS_NETWORK_TIME_KEY, 0)
        // Only positive values count as a saved time; zero or negative throws instead of being
        // returned.
        if (time > 0) {
            return time
        } else {
            throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.TIME_NOT_AVAILABLE, "Time not available")
        }
    }

    /**
     * Returns the stored time data in form of [TimeInfo] object
     *
     * @return Returns TimeInfo instance which contains network time, reference time and round trip time values saved
     */
    fun getTimeInfo(): TimeInfo {
        // Missing keys come back as zero rather than failing, unlike getTime().
        AsdkLog.v("getTimeInfo()")
        val time = readLong(PREFS_NETWORK_TIME_KEY, 0)
        val elapsedTime = readLong(PREFS_NETWORK_ELAPSED_TIME_KEY, 0)
        val roundTripTime = readLong(PREFS_NETWORK_ROUND_TRIP_TIME_KEY, 0)
        return TimeInfo(time, elapsedTime, roundTripTime)
    }

    /**
     * Stores the network time provided by caller to SharedPreferences instance
     *
     * @param time network time value to store
     */
    fun saveOrUpdateTime(time: Long): Unit {
        AsdkLog.v("saveOrUpdateTime()")
        writeLong(PREFS_NETWORK_TIME_KEY, time)
    }

    /**
     * Saves all the time related data to SharedPreferences data file
     *
     * @param timeInfo Stores the TimeInfo object to shared preferences instance
     * @throws ASDKException
     */
    @Throws(ASDKException::class)
    fun saveOrUpdateTimeInfo(timeInfo: TimeInfo): Unit {
        // Three separate writes, so a failure partway can leave the keys mismatched.
        writeLong(PREFS_NETWORK_TIME_KEY, timeInfo.time)
        writeLong(PREFS_NETWORK_ELAPSED_TIME_KEY, timeInfo.timeReference)
        writeLong(PREFS_NETWORK_ROUND_TRIP_TIME_KEY, timeInfo.roundTripTime)
    }

    companion object {

        private const val NETWORK_PREFERENCES_NAME = "com.valsaro.commonssdk_ASDK_NETWORK_TIME"

        /**
         * Keys are prefixed with the file name, e.g. NETWORK_PREFERENCES_NAME followed by
         * "_recordedTime".
         */
        private const val PREFS_NETWORK_ELAPSED_TIME_KEY = "$NETWORK_PREFERENCES_NAME" + "_recordedElapsedTime"

        private const val PREFS_NETWORK_ROUND_TRIP_TIME_KEY = "$NETWORK_PREFERENCES_NAME" + "_recordedRoundTripTime"

        private const val PREFS_NETWORK_TIME_KEY = "$NETWORK_PREFERENCES_NAME" + "_recordedTime"

        /**
         * Lazily created; the check outside the lock skips locking once the instance exists.
         */
        private var networkTimePrefs: NetworkTimePrefs? = null

        /**
         * Returns a NetworkTimePrefs type SharedPreferences instance to perform operations on
         *
         * @return NetworkTimePrefs instance object
         */
        @Keep
        @JvmStatic
        fun getInstance(): NetworkTimePrefs {
            if (networkTimePrefs == null) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance.
                synchronized(this) {
                    if (networkTimePrefs == null) {
                        networkTimePrefs = NetworkTimePrefs()
                    }
                }
            }
            // Safe to assert non-null, since the field is only ever set, never cleared.
            return networkTimePrefs!!
        }
    }
}
