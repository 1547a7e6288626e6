package com.evdaro.ms.smf.internal.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.evdaro.ms.smf.SmfContract

/**
 * Finds the carrier's SMF framework client app and checks callers and permissions.
 */
object PackageUtils {

    /**
     * The package of the installed SMF framework client, in the order of
     * [SmfContract.SMF_PACKAGE_NAMES].
     *
     * @param includeDisabled true to also return a client that is installed but disabled
     * @return the package name, or null when no client is installed (or only a disabled one and
     * includeDisabled is false)
     */
    @JvmStatic
    @JvmOverloads
    fun getFrameworkClientPackage(context: Context, includeDisabled: Boolean = false): String? {
        val pm = context.packageManager
        for (name in SmfContract.SMF_PACKAGE_NAMES) {
            val info: ApplicationInfo = try {
                pm.getApplicationInfo(name, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                continue
            }
            if (info.enabled || includeDisabled) {
                return name
            }
        }
        return null
    }

    /**
     * @param quiet true to skip logging a missing permission
     * @return true when this app holds the permission
     */
    @JvmStatic
    @JvmOverloads
    fun checkSelfPermission(context: Context, permission: String, quiet: Boolean = false): Boolean {
        val granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        if (!granted && !quiet) {
            logException("SMF_PackageUtils", "checkSelfPermission(): missing $permission")
        }
        return granted
    }

    /**
     * A caller is privileged when it runs as this app or as the SMF framework client.
     */
    @JvmStatic
    fun isCallerPrivileged(context: Context, uid: Int): Boolean {
        if (uid == android.os.Process.myUid()) {
            return true
        }
        val client = getFrameworkClientPackage(context) ?: return false
        return context.packageManager.getPackagesForUid(uid)?.contains(client) == true
    }
}
