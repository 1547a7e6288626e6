/*
 * Turns an XML payload of characteristic elements, each holding parm elements with name and value
 * attributes, into an in-memory list, then answers lookups by characteristic type and an optional
 * AppID. parse stores the raw XML encrypted, clears the list and walks a pull parser through
 * readPayload. readPayload sends start events to startTag, which opens the current Characteristic
 * and fills its parms, and end events to endTag, which appends it to the list. Parms named "token"
 * stay encrypted in memory and are decrypted only when read back. Lookups find nothing until a
 * non-empty parse has run, and each such parse replaces the earlier results.
 */
package com.evdaro.ms.smf.internal.deg

import android.content.Context
import android.util.Xml
import logging.TreeLogger
import com.evdaro.ms.smf.internal.util.decrypt
import com.evdaro.ms.smf.internal.util.encrypt
import com.evdaro.ms.smf.internal.util.logException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class DegXmlParser(context: Context) {
    companion object {
        const val TAG_VERSION = "VERS"
        const val TAG_APPLICATION = "APPLICATION"
        const val TAG_EAP_AKA = "EAP-AKA"
        const val TAG_TOKEN = "TOKEN"
        const val PROPERTY_VERSION = "version"
        const val PROPERTY_VALIDITY = "validity"
        const val PROPERTY_TOKEN = "token"
        const val PROPERTY_APP_ID = "AppID"
        const val PROPERTY_AKA_CHALLENGE = "EAP-AKA Challenge"
        const val PROPERTY_STATUS = "EntitlementStatus"
        const val PROPERTY_TC_STATUS = "TC_Status"
        const val PROPERTY_ADDRESS_STATUS = "AddrStatus"
        const val PROPERTY_ADDRESS_POST_DATA = "ServiceFlow_UserData"
        const val PROPERTY_ADDRESS_URL = "ServiceFlow_URL"
        /**
         * Passed to logException together with each error code.
         */
        private val LOG_TAG = "SMF_" + DegXmlParser::class.java.simpleName
        private const val TAG_CHARACTERISTIC = "characteristic"
        private const val ATTR_TYPE = "type"
        private const val TAG_PARM = "parm"
        private const val ATTR_NAME = "name"
        private const val ATTR_VALUE = "value"
    }

    private val appContext: Context
    /**
     * Completed characteristics in document order; findParms returns the first one that matches,
     * so later duplicates are never returned.
     */
    private val characteristics: ArrayList<DegXmlParser.Characteristic>
    /**
     * Non-null only between a characteristic start tag and its end tag; parms seen while it is
     * null are dropped.
     */
    private var currentCharacteristic: DegXmlParser.Characteristic? = null
    /**
     * Encrypted copy of the last non-empty input, set before parsing, so it is kept even when that
     * parse then fails.
     */
    private var originalXml: String? = null
    /**
     * Copies every parm of the first matching characteristic into a JSONObject; returns null for
     * an empty type or when nothing matches.
     */
    fun getCharacteristic(characteristicType: String, applicationId: String): JSONObject? {
        val json: JSONObject?
        if (characteristicType.isEmpty()) {
            TreeLogger.warn(null, "getCharacteristic(): Characteristic type was empty")
            json = null
        } else {
            val parms = findParms(characteristicType, applicationId)
            if (parms == null) {
                TreeLogger.warn(null, "getCharacteristic(): Parms were null")
                json = null
            } else {
                json = JSONObject()
                val iterator = parms.entries.iterator()
                while (iterator.hasNext()) {
                    // A parm whose put throws JSONException is logged and skipped, and the rest
                    // are still copied.
                    val entry = iterator.next() as Map.Entry<*, *>
                    try {
                        val characteristicName = entry.key as String
                        var characteristicValue: String? = entry.value as String
                        // Tokens are stored encrypted by startTag, so they are decrypted here
                        // before being returned.
                        if ("token" == characteristicName) {
                            characteristicValue = decrypt(appContext, characteristicValue)
                        }
                        json.put(characteristicName, characteristicValue)
                    } catch (e: JSONException) {
                        TreeLogger.warn(null, "getCharacteristic(): Error: %s Failed to put a property in the JSONObject: %s", "1029", entry.key)
                        logException(LOG_TAG, e, "1029")
                    }
                }
            }
        }
        return json
    }

    /**
     * Returns one parm value, or null when parmName is empty, no characteristic matches or the
     * match lacks that parm.
     */
    fun getCharacteristicParm(characteristicType: String, applicationId: String?, parmName: String): String? {
        val result: String?
        if (parmName.isEmpty()) {
            TreeLogger.warn(null, "getCharacteristicParm(): parmName was empty")
            result = null
        } else {
            val parms = findParms(characteristicType, applicationId)
            if (parms != null && parms.containsKey(parmName)) {
                var value = parms[parmName]

                if ("token" == parmName) {
                    value = decrypt(appContext, value)
                }

                result = value
            } else {
                TreeLogger.warn(null, "getCharacteristicParm(): parms empty or parms don\'t contain parmName: %s", parmName)
                result = null
            }
        }

        return result
    }

    /**
     * Returns null-or-decrypted content of originalXml, which parse stored encrypted.
     */
    fun getOriginalXml(): String? {
        return decrypt(appContext, originalXml)
    }

    fun parse(xml: String?): Boolean {
        // A null or empty input returns false at once and leaves the earlier characteristics and
        // originalXml untouched.
        return if (xml.isNullOrEmpty()) false else {
            var inputStream: InputStream? = null

            try {
                originalXml = encrypt(appContext, xml)
                characteristics.clear()

                val charset = Charset.forName("UTF-8")
                val bytes = xml!!.toByteArray(charset)
                inputStream = ByteArrayInputStream(bytes)
                val parser = Xml.newPullParser()
                // With namespaces off, prefixed tag names are compared exactly as written, so a
                // prefixed characteristic tag does not match.
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false)
                parser.setInput(inputStream, null)
                // Moves to the first start tag; nextTag throws if non-whitespace text comes first,
                // and parse then returns false.
                parser.nextTag()
                val result = readPayload(parser)
                result
            } catch (e: Exception) {
                TreeLogger.error(e, "parse(): Error: %s Failed to read DEG XML", "1075")
                return false
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (e: IOException) {
                        TreeLogger.error(e, "parse(): Error: %s Failed to close the input stream", "1081")
                        logException(LOG_TAG, e, "1081")
                    }
                }

            }
        }
    }

    /**
     * Ends a characteristic only; parm end tags need no work because startTag already stored the
     * parm.
     */
    private fun endTag(parser: XmlPullParser) {
        if ("characteristic".equals(parser.name, ignoreCase = true)) {
            TreeLogger.debug("endTag(): Saving characteristic")
            if (currentCharacteristic != null) {
                characteristics.add(currentCharacteristic!!)
            }
            currentCharacteristic = null
        }
    }

    /**
     * Event numbers are the XmlPullParser constants: 1 end of document, 2 start tag, 3 end tag, 7
     * ignorable whitespace. Returns true at the end of the document, or false on the first error,
     * keeping whatever characteristics were saved before it.
     */
    private fun readPayload(parser: XmlPullParser): Boolean {
        lateinit var maybeEx: Exception
        var event = -1

        try {
            event = parser.eventType
        } catch (e: Exception) {
            TreeLogger.error(e, "readPayload(): Error: %s Issue parsing the feed response", "1076")
            logException(LOG_TAG, e, "1076")
            return false
        }

        while (true) {
            try {
                if (event != 1) {
                    when (event) {
                        2 -> {
                            startTag(parser)
                        }
                        3 -> {
                            endTag(parser)
                        }
                        else -> {
                            // Text and other event kinds carry no data this parser uses, so they
                            // are only logged.
                            TreeLogger.debug("Got an unknown tag: %s, name = %s", event, parser.name)
                        }
                    }
                }
                else
                {
                    return true
                }

                // Reset to an ignorable event before reading the next one; a read error ends the walk
                event = 7
                try {
                    event = parser.next()
                } catch (e: XmlPullParserException) {
                    maybeEx = e
                    break
                }
            } catch (e: Exception) {
                // Any exception from startTag or endTag also ends the walk and is reported as
                // error 1076.
                maybeEx = e
                break
            }
        }

        TreeLogger.error(maybeEx, "readPayload(): Error: %s Issue parsing the feed response", "1076")
        logException(LOG_TAG, maybeEx, "1076")
        return false
    }

    /**
     * Example: two characteristics of type "APPLICATION" with AppID "a" and "b"; asking for "b"
     * skips the first and returns the second, while a null or empty applicationId returns the
     * first.
     */
    private fun findParms(characteristicType: String, applicationId: String?): Map<String, String>? {
        if (characteristicType.isEmpty()) {
            TreeLogger.warn(null, "getCharacteristicParms(): characteristicType is empty")
            return null
        } else {
            for (characteristic in characteristics) {
                // A characteristic whose type attribute was missing has a null type and never
                // equals the non-empty requested type.
                if (characteristic.type != characteristicType) {
                    continue
                }

                // Returns the characteristic's own map, not a copy.
                val parms: Map<String, String> = characteristic.parms
                TreeLogger.debug("getCharacteristicParms(): Looking at type = %s", characteristic.type)

                for (key in parms.keys) {
                    TreeLogger.debug("getCharacteristicParms(): Parms for charac = %s", key)
                }

                if (applicationId != null && applicationId.isNotEmpty()) {
                    val appId = parms["AppID"]
                    if (appId != applicationId) {
                        TreeLogger.debug("getCharacteristicParms(): not right appid. specified = %s, looking at = %s", applicationId, appId)
                        continue
                    }
                }

                return parms
            }

            return null
        }
    }

    /**
     * Only characteristic and parm tags change state; tag names are matched without regard to
     * case.
     */
    private fun startTag(parser: XmlPullParser) {
        val tag = parser.name
        val parmName: String?
        if ("characteristic".equals(tag, ignoreCase = true)) {
            parmName = parser.getAttributeValue(null as String?, "type")
            // A characteristic opened inside another replaces the outer one, and after the inner
            // end tag clears it, any later parms of the outer one are dropped.
            currentCharacteristic = Characteristic(parmName)
            TreeLogger.debug("startTag(): Found characteristic, type = %s", currentCharacteristic!!.type)
        } else if ("parm".equals(tag, ignoreCase = true)) {
            parmName = parser.getAttributeValue(null as String?, "name")
            val parmValue = parser.getAttributeValue(null as String?, "value")
            var newParmValue = parmValue
            // Token values are encrypted as they are read, so the plain token is never held in
            // parms.
            if ("token" == parmName) {
                newParmValue = encrypt(appContext, parmValue)
            }

            if (currentCharacteristic != null) {
                // If name or value is missing inside a characteristic, the !! throws, and
                // readPayload catches this and returns false.
                currentCharacteristic!!.parms[parmName!!] = newParmValue!!
            }

            // For tokens, this logs the encrypted value rather than the plain one.
            TreeLogger.debug("startTag(): Found parm, name = %s, value = %s", parmName, newParmValue)
        }
    }

    /**
     * One characteristic element: its type attribute and its parms keyed by name; a repeated parm
     * name keeps the last value.
     */
    class Characteristic(@JvmField var type: String? = null, @JvmField var parms: HashMap<String, String> = HashMap())

    init {
        characteristics = ArrayList()
        /**
         * Keeps the application context rather than the one passed in, so the parser does not keep
         * a shorter-lived context alive.
         */
        appContext = context.applicationContext
    }
}
