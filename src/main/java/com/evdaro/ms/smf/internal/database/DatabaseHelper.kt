package com.evdaro.ms.smf.internal.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.evdaro.ms.smf.internal.database.model.Bucket
import com.evdaro.ms.smf.internal.database.model.BucketDefault

/**
 * The rate-limit store: one live token bucket and the defaults the server sent for it.
 */
class DatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "smf_rate_limit.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE bucket (id INTEGER PRIMARY KEY AUTOINCREMENT, max_amount INTEGER, refill_time INTEGER, refill_amount INTEGER, bucket_value INTEGER, last_update INTEGER)")
        db.execSQL("CREATE TABLE bucket_default (id INTEGER PRIMARY KEY AUTOINCREMENT, max_amount INTEGER, refill_time INTEGER, refill_amount INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getBucket(): Bucket? = readableDatabase.query("bucket", null, null, null, null, null, "id", "1").use { c ->
        if (!c.moveToFirst()) null else Bucket().apply {
            id = c.getInt(c.getColumnIndexOrThrow("id"))
            maxAmount = c.long("max_amount")
            refillTime = c.long("refill_time")
            refillAmount = c.long("refill_amount")
            bucketValue = c.long("bucket_value")
            lastUpdate = c.long("last_update")
        }
    }

    fun createBucket(bucket: Bucket): Long = writableDatabase.insert("bucket", null, bucket.values())

    fun updateBucket(bucket: Bucket): Int =
        writableDatabase.update("bucket", bucket.values(), "id = ?", arrayOf(bucket.id.toString()))

    fun deleteBucket(): Int = writableDatabase.delete("bucket", null, null)

    val bucketDefault: BucketDefault?
        get() = readableDatabase.query("bucket_default", null, null, null, null, null, "id", "1").use { c ->
            if (!c.moveToFirst()) null else BucketDefault().apply {
                id = c.getInt(c.getColumnIndexOrThrow("id"))
                maxAmount = c.long("max_amount")
                refillTime = c.long("refill_time")
                refillAmount = c.long("refill_amount")
            }
        }

    fun createBucketDefault(bucketDefault: BucketDefault): Long = writableDatabase.insert("bucket_default", null,
        ContentValues().apply {
            put("max_amount", bucketDefault.maxAmount)
            put("refill_time", bucketDefault.refillTime)
            put("refill_amount", bucketDefault.refillAmount)
        })

    fun deleteBucketDefault(): Int = writableDatabase.delete("bucket_default", null, null)

    private fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

    private fun Bucket.values() = ContentValues().apply {
        put("max_amount", maxAmount)
        put("refill_time", refillTime)
        put("refill_amount", refillAmount)
        put("bucket_value", bucketValue)
        put("last_update", lastUpdate)
    }

    companion object {
        @Volatile
        private var instance: DatabaseHelper? = null

        @JvmStatic
        fun get(context: Context): DatabaseHelper = instance ?: synchronized(this) {
            instance ?: DatabaseHelper(context.applicationContext).also { instance = it }
        }
    }
}
