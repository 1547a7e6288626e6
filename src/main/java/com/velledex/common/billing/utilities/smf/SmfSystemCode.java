/*
 * Maps the numeric system codes found in SMF responses to named constants. getCode is the only
 * lookup: SmfUtils.parseSystemCode feeds it an integer parsed from text, and isRetryableErrorCode
 * acts on the constant it returns. Constant order carries no meaning, because getCode switches on
 * explicit numbers rather than on ordinal().
 */
package com.velledex.common.billing.utilities.smf;

public enum SmfSystemCode {
	/**
	 * UNKNOWN has no number of its own; getCode returns it for any value it does not list.
	 */
	UNKNOWN,
	TRANSACTION_SUCCESSFUL,
    INVALID_MDN,
    INVALID_MDN_LENGTH,
    INVALID_NAI,
    INVALID_USER_ID_TYPE,
    USER_DOES_NOT_EXIST,
    DEVICE_IMPROPERLY_PROVISIONED,
    MAKE_PAYMENT_ON_ACCOUNT,
    NOT_AUTHORIZED_FOR_PURCHASES,
    PCS_SERVICE_DISABLED,
    PURCHASE_AUTHORIZATION_FAILED_INTERNALLY,
    PRODUCT_ALREADY_OWNED,
    NO_SUBSCRIPTION_TO_PRODUCT,
    NO_ACTIVE_SUBSCRIPTION_TO_PRODUCT,
    MONTHLY_REFUND_LIMIT_REACHED,
    YEARLY_REFUND_LIMIT_REACHED,
    YEARLY_CONTENT_REFUND_LIMIT_REACHED,
    DEVICE_NOT_FOUND,
    SUSPENDED_MDN,
    MSO_CODE_MISSING,
    NO_NAI,
    PRODUCT_ID_REQUEST_ARGUMENT_INCORRECT,
    LICENSE_ID_REQUEST_ARGUMENT_INCORRECT,
    PRODUCT_VERSION_NOT_AVAILABLE,
    REFUND_CODE_ARGUMENT_MISSING,
    NO_RIGHTS_FOR_PRODUCT,
    ID_REQUEST_ARGUMENT_INCORRECT,
    INVALID_REFUND_CODE,
    SOC_NOT_AVAILABLE;

    /**
     * Matches value against explicit cases only. For example, 0 gives TRANSACTION_SUCCESSFUL and
     * 9005 gives PURCHASE_AUTHORIZATION_FAILED_INTERNALLY. Gaps such as 5, 7, 8 or 10, negatives,
     * and any other number reach the final return and give UNKNOWN; no path throws.
     */
    public static SmfSystemCode getCode(int value) throws IllegalStateException {
        switch (value) {
            case 0:
                return TRANSACTION_SUCCESSFUL;
            case 1:
                return INVALID_MDN;
            case 2:
                return INVALID_MDN_LENGTH;
            case 3:
                return INVALID_NAI;
            case 4:
                return INVALID_USER_ID_TYPE;
            case 6:
                return USER_DOES_NOT_EXIST;
            case 9001:
                return MAKE_PAYMENT_ON_ACCOUNT;
            case 9002:
                return NOT_AUTHORIZED_FOR_PURCHASES;
            case 9003:
                return PCS_SERVICE_DISABLED;
            case 9005:
                return PURCHASE_AUTHORIZATION_FAILED_INTERNALLY;
            case 9013:
                return PRODUCT_ALREADY_OWNED;
            case 9022:
                return NO_SUBSCRIPTION_TO_PRODUCT;
            case 9023:
                return NO_ACTIVE_SUBSCRIPTION_TO_PRODUCT;
            case 9031:
                return MONTHLY_REFUND_LIMIT_REACHED;
            case 9032:
                return YEARLY_REFUND_LIMIT_REACHED;
            case 9033:
                return YEARLY_CONTENT_REFUND_LIMIT_REACHED;
            case 9041:
                return DEVICE_NOT_FOUND;
            case 9042:
                return SUSPENDED_MDN;
            case 9052:
                return MSO_CODE_MISSING;
            case 9057:
                return NO_NAI;
            case 9072:
                return PRODUCT_ID_REQUEST_ARGUMENT_INCORRECT;
            case 9073:
                return LICENSE_ID_REQUEST_ARGUMENT_INCORRECT;
            case 9076:
                return PRODUCT_VERSION_NOT_AVAILABLE;
            case 9077:
                return REFUND_CODE_ARGUMENT_MISSING;
            case 9078:
                return NO_RIGHTS_FOR_PRODUCT;
            case 9079:
                return ID_REQUEST_ARGUMENT_INCORRECT;
            case 9083:
                return INVALID_REFUND_CODE;
            // Case 11 is out of numeric order, but switch order has no effect on lookup, so new
            // cases can go anywhere. Each number may appear only once, since a duplicate case
            // label does not compile.
            case 11:
                return DEVICE_IMPROPERLY_PROVISIONED;
            // This is the only six-digit code handled.
            case 280001:
            	return SOC_NOT_AVAILABLE;
        }
        return UNKNOWN;
    }
}
