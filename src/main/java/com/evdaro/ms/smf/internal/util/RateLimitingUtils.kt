package com.evdaro.ms.smf.internal.util

import android.content.Context
import com.evdaro.ms.smf.PublicPreferences
import com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.internal.database.DatabaseHelper
import com.evdaro.ms.smf.internal.database.model.Bucket
import com.evdaro.ms.smf.internal.database.model.BucketDefault
import kotlin.math.min
import logging.TreeLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * Fallback used only when no server default is stored: 100 requests, refilled by 1 every 60,000
 * ms.
 */
private const val DEFAULT_MAX_AMOUNT: Long = 100
private const val DEFAULT_REFILL_TIME: Long = 60000
private const val DEFAULT_REFILL_AMOUNT: Long = 1
private const val MAX_AMOUNT_KEY = "maxAmount"
private const val REFILL_TIME_KEY = "refillTime"
private const val REFILL_AMOUNT_KEY = "refillAmount"

/**
 * Disables rate limiting if it hasn't already been disabled
 *
 * @return returns true if rate limiting was disabled, false if it was already disabled
 */
fun disableRateLimitingIfNecessary(preferences: PublicPreferences): Boolean {
    return if (preferences.isRateLimitingEnabled) {
        TreeLogger.verbose("disableRateLimitingIfNecessary(): turning rate limiting off")
        preferences.setRateLimiting(false)
        true
    } else {
        TreeLogger.verbose("disableRateLimitingIfNecessary(): rate limiting already off")
        false
    }
}

/**
 * Enables rate limiting if it hasn't already been enabled
 *
 * @return returns true if rate limiting was enabled, false if it was already enabled
 */
fun enableRateLimitingIfNecessary(preferences: PublicPreferences): Boolean {
    return if (!preferences.isRateLimitingEnabled) {
        TreeLogger.verbose("enableRateLimitingIfNecessary(): turning rate limiting on")
        preferences.setRateLimiting(true)
        true
    } else {
        TreeLogger.verbose("enableRateLimitingIfNecessary(): rate limiting already on")
        false
    }
}

/**
 * Checks if rate limiting is currently enabled
 *
 * @param preferences the preferences holding the rate limiting setting
 * @return true if rate limiting is enabled, false if rate limiting is disabled
 */
fun isRateLimitingEnabled(preferences: PublicPreferences): Boolean {
    TreeLogger.verbose("isRateLimitingEnabled(): checking shared preference")
    return preferences.isRateLimitingEnabled
}

/**
 * Checks if rate limiting should be applied and throws an error if the bucket is empty. The client should call
 * this function when it is ready to issue a request to the server.
 */
@Synchronized
@Throws(GenericErrorException::class)
fun limitIfNecessary(context: Context): Long {
    val db = DatabaseHelper.get(context)

    // check current time to see if it is time to update bucket
    val time = System.currentTimeMillis()
    TreeLogger.verbose("current time: %s", time)

    // get the bucket for this user
    var bucket = db.getBucket()

    if (bucket == null) {
        bucket = Bucket()
        TreeLogger.verbose("limitIfNecessary(): no bucket creating new bucket")

        // create a new bucket with default values from the server
        var bucketDefault = db.bucketDefault
        if (bucketDefault == null) {
            TreeLogger.verbose("limitIfNecessary(): no default bucket creating new bucket")
            bucketDefault = BucketDefault()

            bucketDefault.maxAmount = DEFAULT_MAX_AMOUNT
            bucketDefault.refillAmount = DEFAULT_REFILL_AMOUNT
            bucketDefault.refillTime = DEFAULT_REFILL_TIME
        }
        bucket.maxAmount = bucketDefault.maxAmount
        bucket.refillAmount = bucketDefault.refillAmount
        bucket.refillTime = bucketDefault.refillTime
        // A new bucket starts full.
        bucket.bucketValue = bucketDefault.maxAmount
        bucket.lastUpdate = time

        val newRowId = db.createBucket(bucket)
        TreeLogger.verbose("limitIfNecessary(): created bucket with row id %s", newRowId)
        if (newRowId < 0) {
            return -1
        }
    }

    // check the number of times we can add a refill amount to the bucket value before the time stamp is too new
    val refillCount = Math.floor(((time - bucket.lastUpdate) / bucket.refillTime).toDouble()).toLong()

    // update bucket to values for current time
    // bucket value should be min of proposed new value or the max amount
    bucket.bucketValue = min(bucket.maxAmount, bucket.bucketValue + bucket.refillAmount * refillCount)

    // we want to mark the timestamp to the exact time of when we should have last refilled the bucket
    // we take the currently stored last update time and add a refill interval to it for each time we
    // should have refilled the bucket, then we take the minimum value with the current time, this way
    // we don't mark the last update as being in the future if bucket is not full
    bucket.lastUpdate = min(time, bucket.lastUpdate + bucket.refillTime * refillCount)

    TreeLogger.verbose("limitIfNecessary(): refill count %s", refillCount)
    TreeLogger.verbose("limitIfNecessary(): bucket value %s", bucket.bucketValue)
    TreeLogger.verbose("limitIfNecessary(): last update %s", bucket.lastUpdate)

    if (bucket.bucketValue < 1) {
        // user is over rate limit
        TreeLogger.verbose("bucket is empty, throwing error")
        // Error code 7 with message "rate_limit" marks a rate-limit rejection; the bucket is not
        // saved in this case.
        val error = ErrorResponse().addError(7, "rate_limit")
        throw GenericErrorException(error)
    }
    // decrement bucket to represent sending a request
    bucket.bucketValue = bucket.bucketValue - 1

    // save bucket to database
    val rowsUpdated = db.updateBucket(bucket)

    TreeLogger.verbose("limitIfNecessary(): number of rows updated=%s", rowsUpdated)
    TreeLogger.verbose("limitIfNecessary(): updated bucket value=%s", bucket.bucketValue)
    TreeLogger.verbose("limitIfNecessary(): updated bucket lastUpdate=%s", bucket.lastUpdate)

    return bucket.bucketValue
}

/**
 * A null default clears both tables, so the next limitIfNecessary rebuilds from DEFAULT_
 * constants. Any changed default deletes the live bucket, which makes the next call start full
 * again.
 */
fun updateDefaultIfNecessary(context: Context, jsonBucketDefault: JSONObject?) {
    val db = DatabaseHelper.get(context)
    if (jsonBucketDefault == null) {
        TreeLogger.verbose("updateDefaultIfNecessary(): clear buckets")
        db.deleteBucketDefault()
        db.deleteBucket()
        return
    }

    val bucketDefault = BucketDefault()
    try {
        // parse JSON to bucket default
        bucketDefault.maxAmount = jsonBucketDefault.getLong(MAX_AMOUNT_KEY)
        bucketDefault.refillTime = jsonBucketDefault.getLong(REFILL_TIME_KEY)
        bucketDefault.refillAmount = jsonBucketDefault.getLong(REFILL_AMOUNT_KEY)

        TreeLogger.verbose("updateDefaultIfNecessary(): max amount=%s", bucketDefault.maxAmount)
        TreeLogger.verbose("updateDefaultIfNecessary(): refill time=%s", bucketDefault.refillTime)
        TreeLogger.verbose("updateDefaultIfNecessary(): refill amount=%s", bucketDefault.refillAmount)
    } catch (e: JSONException) {
        // If any of the three keys is missing or not a number, the stored default and bucket are
        // left untouched.
        TreeLogger.error(e, "updateDefaultIfNecessary(): unable to parse JSON")
        return
    }

    val expectedBucketDefault = db.bucketDefault
    if (expectedBucketDefault == null) {
        TreeLogger.verbose("updateDefaultIfNecessary(): create default bucket")
        val newRow = db.createBucketDefault(bucketDefault)
        TreeLogger.verbose("new row %s", newRow)
        TreeLogger.verbose("db result maxAmount %s", db.bucketDefault?.maxAmount)
        // Removes a bucket built from the hard-coded fallback so it is recreated from the new
        // server values.
        db.deleteBucket()
        return
    } else if (bucketDefault.maxAmount == expectedBucketDefault.maxAmount &&
            bucketDefault.refillAmount == expectedBucketDefault.refillAmount &&
            bucketDefault.refillTime == expectedBucketDefault.refillTime) {
        TreeLogger.verbose("updateDefaultIfNecessary(): bucket matches so don't update")
        return
    }

    // bucket doesn't match what we have on the phone so update local database
    db.deleteBucketDefault()
    db.createBucketDefault(bucketDefault)

    TreeLogger.verbose("updateDefaultIfNecessary(): updated default bucket")
    db.deleteBucket()
    TreeLogger.verbose("updateDefaultIfNecessary(): deleted bucket")
}
