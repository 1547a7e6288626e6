/*
 * Loads two device services by class name through reflection and exposes them as a property lookup
 * and an HFA start call. The constructor tries to build each service with the application context
 * and leaves its field null if that fails. Each public method checks three things before invoking
 * the service by reflection: that the service object exists, that the context is still alive and
 * that the matching custom permission is granted. Any failure is logged and turned into "" or
 * false rather than thrown.
 */
package com.evdaro.ms.smf.internal.util

import android.content.Context
import java.lang.ref.WeakReference
import logging.TreeLogger

/**
 * This class provides an interface to the Framework Component that has been installed on the device.
 */
class SprintExtensionInterface private constructor(context: Context) {

    /**
     * Held weakly so this object does not keep the application context alive, which is why every
     * method must check get() for null.
     */
    private var contextRef: WeakReference<Context>? = null

    /**
     * Stays null when the class is missing or its constructor fails; the methods treat null as the
     * service being absent.
     */
    private var systemProperties: Any? = null
    private var omadm: Any? = null

    init {
        contextRef = WeakReference(context.applicationContext)
        // construct the System Property client (if available)
        try {
            // A missing class, missing constructor or constructor failure is caught as Exception,
            // leaving the field null instead of failing construction.
            systemProperties = Class.forName("com.evdaro.internal.SystemProperties")
                    .getConstructor(Context::class.java)
                    .newInstance(contextRef!!.get())
        } catch (e: Exception) {
            TreeLogger.info("Could not load system properties")
        }

        // construct the OMA DM client (if available)
        try {
            omadm = Class.forName("com.evdaro.internal.OMADM").getConstructor(Context::class.java).newInstance(contextRef!!.get())
        } catch (e: Exception) {
            TreeLogger.info("Could not load system properties")
        }

    }


    /**
     * Returns the property for an id such as PROPERTY_MDN, or "" when the service, context or
     * permission is missing or the reflective call fails.
     */
    fun getSystemProperty(id: Int): String {

        if (systemProperties == null) {
            TreeLogger.info("getSystemProperty(): No system properties object exists")
            return ""
        }

        val context = contextRef!!.get()
        if (context == null) {
            TreeLogger.info("Context is empty")
            return ""
        }

        // The permission is checked on every call, not once at construction, so a later grant or
        // revoke takes effect.
        if (!PackageUtils.checkSelfPermission(context, PERMISSION_SYSTEM_PROPERTIES)) {
            TreeLogger.info("getSystemProperty(): Failed to obtain READ_SYSTEM_PROPERTIES")
            return ""
        }

        try {
            // Looked up with Integer.TYPE so it matches a getString(int) signature; the Int id is
            // boxed when invoked.
            var method = systemProperties?.javaClass?.getMethod("getString", Integer.TYPE)
            // A null or non-String result makes this cast throw, which the catch below turns into
            // "".
            return method?.invoke(systemProperties, id) as String
        } catch (e: Exception) {
            TreeLogger.error(e, "getSystemProperty(): Failed to get property, id=%s", id)
        }

        return ""
    }

    /**
     * Returns true when the reflective startHFA call completes without throwing; any value it
     * returns is ignored.
     */
    fun startHfa(): Boolean {

        if (omadm == null) {
            TreeLogger.info("startHfa(): No system properties object exists")
            return false
        }

        val context = contextRef!!.get()
        if (context == null) {
            TreeLogger.info("Context is empty")
            return false
        }

        if (!PackageUtils.checkSelfPermission(context, PERMISSION_OMADM)) {
            TreeLogger.info("startHfa(): Failed to obtain PERMISSION_OMADM")
            return false
        }

        try {
            val method = omadm?.javaClass?.getMethod("startHFA")
            method?.invoke(omadm)

        } catch (e: Exception) {
            TreeLogger.error(e, "startHfa(): Failed to invoke HFA, message:")
            return false
        }

        return true
    }

    companion object {

        private const val PERMISSION_SYSTEM_PROPERTIES = "com.evdaro.internal.permission.SYSTEMPROPERTIES"
        private const val PERMISSION_OMADM = "com.evdaro.internal.permission.OMADM"


        /**
         * Property ID constants.
         */
        const val PROPERTY_MDN = 1
        const val PROPERTY_NAI = 2
        const val PROPERTY_MSID = 35
        const val PROPERTY_MEID = 30
        const val PROPERTY_CARRIER_ID = 420
        const val PROPERTY_VOWIFI_ENABLED = 650
        const val PROPERTY_IMS_PUBLIC_ID = 679
        const val PROPERTY_IMS_PRIVATE_ID = 678

        @Volatile
        private var instance: SprintExtensionInterface? = null

        /**
         * Query to see if the OMA Service is on the device.
         */
        fun hasOma(context: Context): Boolean {
            try {
                // Builds a throwaway instance only to prove that the class and its Context
                // constructor load, and then discards it.
                Class.forName("com.evdaro.internal.OMADM").getConstructor(Context::class.java).newInstance(context)
                return true
            } catch (e: Exception) {
                TreeLogger.info("Could not load system properties")
            }

            return false
        }

        /**
         * Query to see if the System Property Service is on the device.
         */
        fun hasSystemProperties(context: Context): Boolean {
            try {
                Class.forName("com.evdaro.internal.SystemProperties").getConstructor(Context::class.java).newInstance(context)
                return true
            } catch (e: Exception) {
                TreeLogger.info("Could not load system properties")
            }

            return false
        }

        /**
         * Returns the stored instance when one is set; otherwise it rechecks under a lock on the
         * companion object before constructing.
         */
        operator fun get(context: Context): SprintExtensionInterface {

            return instance ?: synchronized(this) {
                instance ?: SprintExtensionInterface(context).also {
                    instance?.contextRef = WeakReference(context)
                }
            }
        }

    }


}
