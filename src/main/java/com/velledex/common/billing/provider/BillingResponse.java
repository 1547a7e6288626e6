/*
 * Maps billing result codes to enum constants, with a static lookup from int to constant. Each
 * constant also has a mutable message and system code string. A raw code is converted with
 * getResponseFromValue, can be annotated with setMessage and setSystemCode, and toString renders
 * the name with both strings.
 */
package com.velledex.common.billing.provider;

/**
 * Billing response codes, each with an optional message and system code.
 * Unknown values map to BILLING_RESPONSE_RESULT_ERROR.
 */
public enum BillingResponse {

    BILLING_RESPONSE_RESULT_OK(0),

    BILLING_RESPONSE_RESULT_USER_CANCELED(1),

    BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE(2),

    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),

    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),

    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),

    BILLING_RESPONSE_RESULT_ERROR(6),

    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7),

    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8),

	BILLING_RESPONSE_RESULT_NO_FUNDS(9),

    BILLING_RESPONSE_CLIENT_NOT_AUTHORIZED(10),

    BILLING_RESPONSE_RESULT_INVALID_IAP_IDENTIFIER(11);

    /**
     * Each constant is a single shared instance, so a message set on it is seen by every holder of
     * that constant until it is set again.
     */
    private String message = null;

    private String systemCode = null;

    private int value;

    /**
     * Compares value against the constants one at a time. The checks cover codes 0 to 8 and 11;
     * for example, 4 returns BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE.
     */
    public static BillingResponse getResponseFromValue(int value) {
        if (value == BillingResponse.BILLING_RESPONSE_RESULT_OK.getValue()) {
            return BillingResponse.BILLING_RESPONSE_RESULT_OK;
        }
        if (value == BillingResponse.BILLING_RESPONSE_RESULT_USER_CANCELED.getValue()) {
            return BillingResponse.BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (value == BillingResponse.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE.getValue()) {
            return BillingResponse.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        }
        if (value == BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.getValue()) {
            return BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }
        if (value == BillingResponse.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE.getValue()) {
            return BillingResponse.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
        }
        if (value == BillingResponse.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR.getValue()) {
            return BillingResponse.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
        }
        if (value == BillingResponse.BILLING_RESPONSE_RESULT_ERROR.getValue()) {
            return BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
        }
        if (value == BillingResponse.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED.getValue()) {
            return BillingResponse.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
        }
        if (value == BillingResponse.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED.getValue()) {
            return BillingResponse.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
        if (value == BillingResponse.BILLING_RESPONSE_RESULT_INVALID_IAP_IDENTIFIER.getValue()) {
            return BillingResponse.BILLING_RESPONSE_RESULT_INVALID_IAP_IDENTIFIER;
        }

        // Any value not matched above ends here, for example -1 or 12.
        return BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
    }


    /**
     * Enum constructors are implicitly private; value is set once here and has no setter.
     */
    BillingResponse(int value) {
        this.value = value;
    }

    public String getMessage() {
        return message;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overwrites the shared message. Passing null clears it, and toString then prints it as an
     * empty string.
     */
    public void setMessage(String s) {
        message = s;
    }

    public void setSystemCode(String code) {
        systemCode = code;
    }

    /**
     * Null fields print as empty. For example, OK with no message or system code gives
     * "BillingResponse name=BILLING_RESPONSE_RESULT_OK message= systemCode=".
     */
    @Override
    public String toString() {
        return String.format("BillingResponse name=%s message=%s systemCode=%s",
                             name(),
                             (message == null
                              ? ""
                              : message),
                             (systemCode == null
                              ? ""
                              : systemCode));
    }
}
