/*
 * Keeps a named preference store encrypted when the Android key store exists, and otherwise uses
 * ordinary private preferences. The constructor picks the backend; if opening the encrypted store
 * fails, it clears the stored file, deletes the master key entry and tries once more. Each
 * overridden read and write then runs the base-class call under one read-write lock, so reads may
 * overlap while a write runs alone. Typed reads turn any exception into the caller's default, and
 * byte reads into null.
 */
package com.valsaro.asdkcommons

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

import java.io.File
import java.security.KeyStore
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Preferences backed by EncryptedSharedPreferences (AES256-SIV keys, AES256-GCM values).
 * Reads are guarded by a read lock and writes by a write lock.
 */
open class ASDKEncryptedSharedPreferences(
    sharedPreferenceName: String
) : ASDKPrefs(sharedPreferenceName) {
    private val preferenceName: String
    private val lock = ReentrantReadWriteLock()
    /**
     * Null only when hasAndroidKeyStore found no provider; createPreferences dereferences it, so
     * it must only run on the non-null branch.
     */
    private val masterKey: MasterKey?

    init {
        // Must be set before createPreferences runs, because that method reads this name.
        preferenceName = sharedPreferenceName
        val applicationContext = AsdkContextProvider.getContext().applicationContext

        // Without the Android key store (a plain JVM host) there is no master key, and the
        // preferences are kept unencrypted.
        masterKey = if (hasAndroidKeyStore()) MasterKey.Builder(applicationContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build() else null
        sharedPreferences = if (masterKey == null) applicationContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE) else try {
            createPreferences()
        } catch (e: Exception) {
            // The stored preferences can't be opened: wipe them and the master key, then create them again
            AsdkLog.e("---> Delete existing Prefs $preferenceName and create again.")
            // The file sits in shared_prefs under the parent of filesDir, named after the
            // preference with .xml added; the !! throws if filesDir has no parent.
            val sharedPrefsFile = File(AsdkContextProvider.getContext().filesDir.parent!! + "/shared_prefs/" + preferenceName + ".xml")
            // commit writes synchronously, so the emptied store is on disk before the file is
            // deleted.
            AsdkContextProvider.getContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().clear().commit()
            if (sharedPrefsFile.exists()) {
                sharedPrefsFile.delete()
            }
            // A key store must be loaded before entries can be deleted; null means no load
            // parameters.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
            }
            keyStore.deleteEntry("_androidx_security_master_key_")
            // This second attempt is not guarded, so if it also throws, the exception leaves the
            // constructor.
            createPreferences()
        }
        // Taken from whichever store was chosen above, so it always matches the selected backend.
        editor = sharedPreferences.edit()
    }

    override fun contains(key: String): Boolean {
        return withReadLock {
            super.contains(key)
        }
    }

    /**
     * Creates the encrypted shared preferences for [preferenceName] using [masterKey].
     * @return the encrypted shared preferences
     */
    private fun createPreferences(): SharedPreferences {
        return EncryptedSharedPreferences.create(
            AsdkContextProvider.getContext(), preferenceName,
            masterKey!!,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Holds the shared read lock while action runs, returns its result, and releases the lock in
     * finally even if action throws. An action must not call a write method, since a read lock
     * can't be upgraded and the call would wait forever.
     */
    private fun <T> withReadLock(action: () -> T): T {
        lock.readLock().lock()
        try {
            return action()
        } finally {
            lock.readLock().unlock()
        }
    }

    /**
     * Same as withReadLock, but with the exclusive write lock, which waits until no reader or
     * writer holds it.
     */
    private fun <T> withWriteLock(action: () -> T): T {
        lock.writeLock().lock()
        try {
            return action()
        } finally {
            lock.writeLock().unlock()
        }
    }

    /**
     * Any failure is logged and returned as null, so callers can't tell a failed read from a
     * missing key.
     */
    override fun read(key: String): ByteArray? {
        return withReadLock {
            try {
                super.read(key)
            } catch (ex: Exception) {
                AsdkLog.d(ex)
                null
            }
        }
    }

    /**
     * Any exception yields defaultValue without logging; readInt, readLong and readString work the
     * same way.
     */
    override fun readBoolean(key: String, defaultValue: Boolean): Boolean {
        return withReadLock {
            try {
                super.readBoolean(key, defaultValue)
            } catch (ex: Exception) {
                defaultValue
            }
        }
    }

    override fun readInt(key: String, defaultValue: Int): Int {
        return withReadLock {
            try {
                super.readInt(key, defaultValue)
            } catch (ex: Exception) {
                defaultValue
            }
        }
    }

    override fun readLong(key: String, defaultValue: Long): Long {
        return withReadLock {
            try {
                super.readLong(key, defaultValue)
            } catch (ex: Exception) {
                defaultValue
            }
        }
    }

    override fun readString(key: String, defaultValue: String?): String? {
        return withReadLock {
            try {
                super.readString(key, defaultValue)
            } catch (ex: Exception) {
                defaultValue
            }
        }
    }

    /**
     * Write failures are not caught here; they propagate after the write lock is released.
     */
    override fun write(key: String, value: ByteArray): Boolean {
        return withWriteLock {
            super.write(key, value)
        }
    }

    override fun writeBoolean(key: String, boolVal: Boolean): Boolean {
        return withWriteLock {
            super.writeBoolean(key, boolVal)
        }
    }

    override  fun writeInt(key: String, intVal: Int): Boolean {
        return withWriteLock {
            super.writeInt(key, intVal)
        }
    }

    override fun writeLong(key: String, longVal: Long): Boolean {
        return withWriteLock {
            super.writeLong(key, longVal)
        }
    }

    override fun writeString(key: String, value: String): Boolean {
        return withWriteLock {
            super.writeString(key, value)
        }
    }

    /**
     * getInstance throws KeyStoreException when no installed provider offers that type.
     */
    private fun hasAndroidKeyStore(): Boolean = try {
        KeyStore.getInstance("AndroidKeyStore")
        true
    } catch (e: java.security.KeyStoreException) {
        false
    }
}
