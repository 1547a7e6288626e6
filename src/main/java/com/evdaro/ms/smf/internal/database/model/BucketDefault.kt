package com.evdaro.ms.smf.internal.database.model

/**
 * Default limits used when creating a Bucket; it carries no current value or timestamp.
 */
class BucketDefault {
    var id: Int = 0

    var maxAmount: Long = 0 //Maximum number of tokens in the bucket.

    var refillTime: Long = 0 //The amount of time between when the bucket add tokens to itself.

    var refillAmount: Long = 0 //The amount of token to add every refillTime.
}
