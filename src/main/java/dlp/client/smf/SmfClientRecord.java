/*
 * Produces request parameters and identity values for SMF billing, adding an SMF account id and
 * brand to the base ParameterMapBuilder map. The NAI comes from stored preferences first and falls
 * back to the base class only when a brand override exists. The partner is fixed and
 * premium-service billing is reported as off.
 */
package dlp.client.smf;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.common.billing.MismatchedSubscriberException;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.Partner;
import com.velledex.utilities.exceptions.MissingPermissionException;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.TelephonyDeviceInfo;
import app.preferences.StringUtils;
import app.preferences.PreferenceService;
import app.product.catalog.ParameterMapBuilder;
import app.util.text.TextBuilders;
import billing.smf.provider.SmfService;

import java.util.Map;

import org.slf4j.Logger;

public class SmfClientRecord extends ParameterMapBuilder {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(SmfClientRecord.class.getSimpleName());

    /**
     * SMF service used here for the account id and by the combined record for its subscription
     * check.
     */
    public SmfService hubConfig;

    public SmfClientRecord(String s, TelephonyDeviceInfo deviceInfo2, PreferenceService moboPreferences, SmfService hubService) {
        super(s, deviceInfo2, moboPreferences);
        this.hubConfig = hubService;
    }

    /**
     * Subclasses can override this to react to account-id failures during registration calls; here
     * they are only logged.
     */
    public void onError(Exception exception) throws MissingPermissionException {
        // no-op
    }

    @Override
    public String getNai(boolean registrationCall) throws MissingPermissionException, SmfWrappedException {
        String nai = preferences.getString(MelvinorPreference.AGENT_NAI);
        // Example: an empty stored NAI with an empty brand override returns null without calling
        // the base class; an empty NAI with a brand set defers to super.getNai.
        if (nai.isEmpty()) {
            log.warn("Sharedpref does not contain NAI");
            if (StringUtils.isEmpty(getBrandOverride())) {
                return null;
            }
            nai = super.getNai(registrationCall);
        }
        log.warn("SmfClientRecord returning NAI: {}", nai);
        return nai;
    }

    @Override
    public String getPartner() {
        // Fixed partner name, independent of device or preferences.
        return Partner.SPRINT.name();
    }

    @Override
    public String getBrand() throws MissingPermissionException {
        return getBrandOverride();
    }

    @Override
    public Map<String, String> buildRequestParams(boolean isForce, boolean registrationCall) throws MissingPermissionException, MismatchedSubscriberException {
        String accountId;
        Map<String, String> basicParameterMap;
        try {
            // A wrapped SMF error from the base map leaves the map null instead of propagating.
            basicParameterMap = super.buildRequestParams(isForce, registrationCall);
        } catch (SmfWrappedException smf) {
            log.debug("smf upgrade: getBasicParameterMap smfWrappedException: {}", smf.getInnerException());
            basicParameterMap = null;
        }

        // The subscriber id is optional, and any failure here is only logged. onError runs only
        // when registrationCall is true.
        try {
            // isForce is passed to the service; any exception from it skips the subscriber id but
            // keeps the rest of the map.
            accountId = hubConfig.getAccountId(isForce);
            basicParameterMap.put(AgentRequestHeader.BILLING_SUBSCRIBER_ID.getToken(), accountId);
        } catch (Exception e) {
            if (registrationCall) {
                onError(e);
            }
            log.error("smf exception, not adding sub id: {} {}", e.getMessage(), log.isDebugEnabled() ? e.getStackTrace() : "");
        }

        try {
            // accountId is reused here to hold the brand override.
            accountId = getBrandOverride();
            log.warn("SmfClientRecord: getBasicParameterMap - MccMnc brand set to: {}", accountId);

            basicParameterMap.put(AgentRequestHeader.PRODUCT_BRAND.getToken(), accountId);
        } catch (Exception e) {
            log.error("SmfClientRecord: getBasicParameterMap - smf exception, not adding brand.: {} {}", e.getMessage(), log.isDebugEnabled() ? e.getStackTrace() : "");
        }

        // Each entry is written to the debug log as "key: value".
        for (String string : basicParameterMap.keySet()) {
            TextBuilders.debugBuilder(TextBuilders.concatTwoBuilder(string, ": "), basicParameterMap.get(string), log);
        }
        return basicParameterMap;
    }

    @Override
    public boolean isPremiumServiceBilling(String str) {
        // Reports false for any argument.
        return false;
    }
}
