/*
 * Wraps a string-to-string map and reads entries as String, int or long, reporting both an absent
 * key and an unparsable number as NotFoundException. The numeric getters go through getString, so
 * a missing key fails there before any parsing is tried.
 */
package app.cache;

import app.util.text.TextBuilders;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * String key/value map with typed getters.
 */
public class ConfigMap {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ConfigMap.class.getName());
    public final Map<String, String> values = new HashMap<String, String>();

    /**
     * A key mapped to null is treated the same as an absent key.
     */
    public String getString(final String key) throws NotFoundException {

        final String retValue = values.get(key);

        if (null != retValue) {
            return retValue;
        } else {
            throw new NotFoundException(TextBuilders.concatTwo(key, " not found"));
        }
    }

    public int getInt(final String key) throws NotFoundException {

        final String value = getString(key);

        // Integer.valueOf rejects decimals, spaces and values outside the int range: "42" gives
        // 42, but "4.2" or "3000000000" is logged and rethrown as NotFoundException; getLong
        // follows the same path with Long.valueOf.
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            final String errorMsg = TextBuilders.concatFourStrings(
                    "Invalid value, key=", key, " value=", value);
            LOG.warn(errorMsg, e);
            throw new NotFoundException(errorMsg);
        }
    }

    public long getLong(final String key) throws NotFoundException {

        final String value = getString(key);

        try {
            return Long.valueOf(value);
        } catch (Exception e) {
            final String errorMsg = TextBuilders.concatFourStrings(
                    "Invalid value, key=", key, " value=", value);
            LOG.warn(errorMsg, e);
            throw new NotFoundException(errorMsg);
        }
    }
}
