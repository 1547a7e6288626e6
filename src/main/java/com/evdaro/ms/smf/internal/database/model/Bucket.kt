package com.evdaro.ms.smf.internal.database.model

/**
 * Token bucket state for rate limiting.
 */
class Bucket {
    var id: Int = 0

    var maxAmount: Long = 0 //Maximum number of tokens in the bucket.

    var refillTime: Long = 0 //The amount of time between when the bucket add tokens to itself.

    var refillAmount: Long = 0 //The amount of token to add every refillTime.

    /**
     * Intended to stay between 0 and maxAmount.
     */
    var bucketValue: Long = 0 //Current bucket value

    /**
     * Moves forward with each refill step of refillTime.
     */
    var lastUpdate: Long = 0 //Timestamp last time the bucket value was updated
}
