/*
 * Describes one error entry and holds shared constants: status codes, a retry limit, a parameter
 * name, and lists of known error codes. SmfErrorException builds its error lists from these
 * entries, and SmfKnownError matches a code and message pair against two predefined errors.
 */
package com.velledex.common.billing.provider.smf;

import com.velledex.utilities.logging.MoboLogger;

import app.preferences.StringUtils;
import app.util.text.TextBuilders;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class SmfError
{
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SmfError.class.getName());
    public static int DEFAULT_STATUS_CODE = 500;
    /**
     * The status code and error code here form a pair: 428 goes with "ERR-3428", which also
     * appears in KNOWN_ERROR_CODES.
     */
    public static int FEATURE_FAILURE_STATUS_CODE = 428;
    public static String FEATURE_FAILURE_ERROR_CODE = "ERR-3428";
    public static int MAX_RETRY_COUNT = 3;
    public static String MDN_PARAMETER_NAME = "mdn";
    /**
     * A fixed-size list meant for membership checks; "ERR-400" appears twice, which has no effect
     * on contains.
     */
    public static final List<String> KNOWN_ERROR_CODES = Arrays.asList(
            "ERR-3401",
            "ERR-3428",
            "ERR-3431",
            "ERR-3430",
            "ERR-3429",
            "ERR-3400",
            "ERR-3407",
            "ERR-3412",
            "ERR-3417",
            "ERR-3422",
            "ERR-3433",
            "ERR-3438",
            "ERR-3500",
            "ERR-400",
            "ERR-403",
            "ERR-401",
            "ERR-400",
            "ERR-404",
            "ERR-500");
    public static final List<String> KNOWN_VALIDATION_ERROR_CODES = Arrays.asList(
            "ERR-3201",
            "ERR-3202");

    /**
     * SmfErrorException.getNullSubscriberErrorException uses these two values as the message and
     * the reason of its error.
     */
    public static String NULL_SUBSCRIBER_MESSAGE = "TMO_NULL_SUB_INFO";
    public static String NULL_SUBSCRIBER_SYSTEM_CODE = "MOB_ERR-500";

    public enum SmfKnownError
    {
        INACTIVE_LINE_ERROR("3", "msisdn"),
        INVALID_CLIENT_ERROR("1", "invalid_client");

        private final String code;
        private final String message;

        private SmfKnownError(final String code, final String message)
        {
            this.code = code;
            this.message = message;
        }

        public String getCode()
        {
            return this.code;
        }

        public String getMessage()
        {
            return this.message;
        }

        /**
         * Both parts must match: ("3", "msisdn") matches INACTIVE_LINE_ERROR, while ("3",
         * "invalid_client") matches neither constant.
         */
        public boolean isMatchingError(final String otherCode, final String otherMessage)
        {
            return StringUtils.equals(otherCode, this.code) && StringUtils.equals(otherMessage, this.message);
        }
    }

    public int code;
    public String message;
    public String reason;

    /**
     * Only code, message and reason are kept, and toString prints only those three.
     */
    public SmfError(
            final int code,
            final String description,
            final String message,
            final String systemMessage,
            final String reason)
    {
        this.code = code;
        this.message = message;
        this.reason = reason;
    }

    @Override
    public String toString()
    {
        // Prints, for example, "code: 500 message: x reason: y", with "null" for any missing
        // string.
        return TextBuilders.newStringBuilder("code: ")
                .append(this.code)
                .append(" ")
                .append("message: ")
                .append(this.message)
                .append(" ")
                .append("reason: ")
                .append(this.reason)
                .toString();
    }


}
