package com.valsaro.networkhandler.operations

import androidx.annotation.Keep

import com.valsaro.exceptionhandlersdk.utils.AsdkLog

import java.util.Locale
import java.util.Random

/**
 * This class implements a back off algorithm.
 */
class Backoff {

    private var backoffTime: Long = 3000
    @Keep
    private var retries: Int = 0

    private var backoffIncreasePercent: Double = 0.toDouble()
    private val randomFactor: Double

    /**
     * Returns the number of retries left.
     *
     * @return Int number of retries left
     */
    fun getRetries(): Int {
        return retries
    }

    /**
     * Returns the next backoff time.
     *
     * @return Long next backoff time
     */
    fun nextBackoff(): Long {

        // With the default 1.5 increase, 3000 ms becomes about 7500 ms plus up to 0.5% of that
        // from randomFactor, so each step multiplies by roughly 2.5.
        backoffTime =
            ((1 + backoffIncreasePercent) * backoffTime + (backoffTime * backoffIncreasePercent + backoffTime) * randomFactor).toLong()

        // Caps the stored value too, so later calls keep growing from 1800000 ms and stay at the
        // cap.
        if (backoffTime > 1800000)
        // Don't allow a backoff of more than 30 minutes
        {
            backoffTime = 1800000L
        }

        // Decrement the number of retries
        retries--

        AsdkLog.d(String.format(Locale.ENGLISH,"Retries left: %02d Backoff Time: %06dms", retries, backoffTime))

        // Any result of 3000 ms or less is raised to MIN_BACKOFF, for example when
        // backoffIncreasePercent is zero or negative.
        return if (backoffTime > 3000) {
            backoffTime
        } else MIN_BACKOFF
        // never go below a certain amount of time
    }

    /**
     * Sets the number of retries.
     *
     * @param retries integer number of retries to be set for back off
     */
    fun setRetries(retries: Int) {
        this.retries = retries
    }

    @Keep
    constructor() {
        // Redraws until the value is at most 0.005, so the jitter adds at most 0.5% to each
        // backoff.
        val r = Random(System.currentTimeMillis())
        var f = java.lang.Double.MAX_VALUE
        while (f > .005) {
            f = r.nextDouble()
        }
        randomFactor = f
        backoffTime = MIN_BACKOFF
        retries = DEFAULT_RETRY_COUNT
        backoffIncreasePercent = DEF_BACKOFF_PERCENT_INCREASE
    }

    /**
     * The percent is applied as a fraction: 0.25 grows each backoff by 25% before jitter.
     */
    constructor(retries: Int, backoffPercentIncrease: Double) {
        val r = Random(System.currentTimeMillis())
        var f = java.lang.Double.MAX_VALUE
        while (f > .005) {
            f = r.nextDouble()
        }
        randomFactor = f
        backoffTime = MIN_BACKOFF
        this.retries = retries
        backoffIncreasePercent = backoffPercentIncrease
    }

    companion object {
        private const val MIN_BACKOFF = 3000L
        private const val DEFAULT_RETRY_COUNT = 3
        private const val DEF_BACKOFF_PERCENT_INCREASE = 1.5
    }
}
