package asdk.core.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

/**
 * Byte values kept under string keys in the app's private preferences file [name]. A value written
 * with an alias is kept under alias + key, so one file holds the keys of several aliases.
 */
class SecureStorage @JvmOverloads constructor(
    val name: String,
    var context: Context?,
    val alias: String? = null
) {
    private var prefs: SharedPreferences? = null

    /** Listener slot that the key helpers clear on release; nothing registers one. */
    var dataEncryptionListener: Any? = null

    /** Opens the preferences file; a context attached later is picked up here. */
    fun ensureInitialized() {
        if (prefs == null) {
            prefs = context!!.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
        }
    }

    fun containsKey(key: String): Boolean {
        ensureInitialized()
        return prefs!!.contains(key)
    }

    @JvmOverloads
    fun write(key: String, value: ByteArray?, alias: String? = null) {
        ensureInitialized()
        prefs!!.edit().putString((alias ?: this.alias ?: "") + key, value?.let { Base64.encodeToString(it, Base64.NO_WRAP) }).apply()
    }

    @JvmOverloads
    fun read(key: String, alias: String? = null): ByteArray? {
        ensureInitialized()
        return prefs!!.getString((alias ?: this.alias ?: "") + key, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
    }

    fun remove(key: String) {
        ensureInitialized()
        prefs!!.edit().remove(key).apply()
    }
}
