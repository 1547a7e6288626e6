package com.evdaro.ms.smf

import org.json.JSONObject
import logging.TreeLogger

/**
 * Base class for all response objects coming from the service to the client. The class makes sure that extra (undefined) data is
 * retrievable if needed.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
open class BaseResponseObject {
    /**
     * Holds all fields of a response that don't have a declared field.
     */
    private val properties: HashMap<String, Any> = hashMapOf()

    /**
     * Retrieves the currently set or parsed unparsed properties.
     *
     * @param key Name of the property to get.
     * @return Object of the requested data, it's type is determined by what the parsers created (e.g. Double, Integer, String,
     * HashMap, ArrayList, etc.).
     */
    fun getProperty(key: String): Any? {
        return properties[key]
    }

    /**
     * This function will be called (in the most extending class) after all declared fields have been parsed. It will add all keys that
     * are not parsed to the internal data field. This is just a convenient way to get all of the extra initialization data applied
     * prior to being available.
     *
     * @param jsonObject JSON object to parse undefined keys from.
     */
    fun parseUndefinedKeys(jsonObject: JSONObject) {
        // Every key of the object is copied, including ones a subclass already parsed into
        // declared fields; a failure on one key is logged and the rest still go in.
        for (key in jsonObject.keys()) {
            TreeLogger.debug("Looking at unparsed field: %s", key)
            try {
                val value = jsonObject[key]
                // Empty keys are skipped so that getProperty("") never returns a value.
                if (key.isNullOrEmpty()) {
                    continue
                }

                // A repeated parse overwrites the earlier value for the same key.
                properties[key] = value
            } catch (e: Exception) {
                TreeLogger.error(e, "Failed to parse a field: %s", key)
            }
        }
    }
}
