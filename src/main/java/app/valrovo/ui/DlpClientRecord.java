/*
 * Builds the request parameter map for agent calls on top of the parent's map, adding the
 * subscriber's msisdn, billing subscriber id and brand override. The msisdn comes from sessionInfo
 * and loses a leading "1". When a subscriber line id is stored, the msisdn must match it,
 * otherwise MismatchedSubscriberException is thrown. A SecurityException while reading these
 * values becomes a MissingPermissionException for the read-phone-state permission. Checked
 * exceptions pass through both overrides unchanged via sneakyThrow; reset only logs, and
 * getPartner reports a fixed partner name.
 */
package app.valrovo.ui;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.cacheengine.permissions.PermissionsHelper;
import com.velledex.common.billing.MismatchedSubscriberException;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.Partner;
import com.velledex.utilities.exceptions.MissingPermissionException;

import app.agent.TelephonyDeviceInfo;
import app.preferences.Assertions;
import app.preferences.PreferenceService;
import app.product.catalog.ParameterMapBuilder;
import app.preferences.StringUtils;
import billing.queryable.dish.VasResponseParser;

import java.util.Map;

import org.slf4j.Logger;

public class DlpClientRecord extends ParameterMapBuilder {

    public DlpClientRecord(String packageName, TelephonyDeviceInfo deviceInfo, PreferenceService preferenceService) {
        super(packageName, deviceInfo, preferenceService);
    }

    @Override
    public Map buildRequestParams(boolean whoAmI, boolean getDeviceInfo) {
        try {
            logger.warn("getBasicParameterMap");
            Map requestParams = null;
            try {
                requestParams = super.buildRequestParams(whoAmI, getDeviceInfo);
            } catch (SmfWrappedException e) {
                // The parent's SmfWrappedException is not rethrown; it is turned into a failed
                // condition check carrying the inner exception's message.
                Assertions.checkConditionWithMessage(false, new StringBuilder("DlpClientRecord should not be using SmfWrappedException").append(e.getInnerException().getMessage()).toString());
            }
            try {
                String msisdn = this.sessionInfo.getProviderValue(null);
                if (!StringUtils.isNullOrEmpty(msisdn)) {
                    Logger vasLogger = VasResponseParser.logger;
                    // Drops one leading 1 before the value is compared with the stored line id and
                    // sent, e.g. "15551234567" becomes "5551234567".
                    if (msisdn.startsWith("1")) {
                        msisdn = msisdn.substring(1);
                    }
                }
                String lineId = this.preferences.getString(MelvinorPreference.DISH_SUBSCRIBER_LINE_ID);
                // An empty stored line id skips the check; otherwise the trimmed msisdn must match
                // it according to StringUtils.areEqual.
                if (!lineId.isEmpty() && !StringUtils.areEqual(msisdn, lineId)) {
                    throw new MismatchedSubscriberException("msisdn mismatch: " + msisdn + " vs " + lineId);
                }
                requestParams.put(AgentRequestHeader.MSISDN.getToken(), msisdn);
                String subscriberId = this.preferences.getString(MelvinorPreference.DISH_SUBSCRIBER_ID);
                requestParams.put(AgentRequestHeader.BILLING_SUBSCRIBER_ID.getToken(), subscriberId);
                logger.warn("DlpClientRecord: getBasicParameterMap - BILLING_SUBSCRIBER_ID: {}", subscriberId);
                String brandOverride = getBrandOverride();
                logger.warn("DlpClientRecord: getBasicParameterMap - override brand: {}", brandOverride);
                requestParams.put(AgentRequestHeader.PRODUCT_BRAND.getToken(), brandOverride);
                logger.warn("DlpClientRecord: getBasicParameterMap - id set to: {}", msisdn);
            } catch (SecurityException dlpEx) {
                Logger log = logger;
                log.error("dlp exception, not adding msisdn: {} {}", dlpEx.getMessage(), log.isDebugEnabled() ? dlpEx.getStackTrace() : "");
                // The thrown exception carries the permission name from PermissionsHelper; the
                // SecurityException itself is only logged, with its stack trace only when debug
                // logging is on.
                throw new MissingPermissionException(PermissionsHelper.getReadPhoneStatePermission());
            }
            logger.debug("DlpClientRecord: getBasicParameterMap : {}", requestParams);
            return requestParams;
        } catch (Throwable thrown) {
            // Anything thrown, checked or not, is rethrown as is; sneakyThrow's return type only
            // lets this line compile as a throw statement.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getNai(boolean forceRefresh) {
        try {
            String nai = super.getNai(forceRefresh);
            logger.warn("getNai return from super: {}", nai);
            return nai;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void reset() {
        logger.warn("resetClient: clear AOID here?!");
    }

    @Override
    public String getPartner() {
        return Partner.SPRINT.name();
    }

    // Passes a checked exception on unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
