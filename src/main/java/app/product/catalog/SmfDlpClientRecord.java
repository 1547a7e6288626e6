/*
 * Wraps an SMF record and a DLP record behind one ParameterMapBuilder, forwarding calls to
 * whichever is active. The active record is chosen from the SMF-disabled preference at
 * construction and rechecked by selectRecord at the start of every overridden method, so a
 * preference change takes effect on the next call. Request building can also drop to the DLP
 * record when the SMF service reports no active subscription.
 */
package app.product.catalog;

import com.velledex.common.billing.MismatchedSubscriberException;
import com.velledex.common.billing.provider.smf.SmfErrorException;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.utilities.exceptions.MissingPermissionException;

import app.agent.TelephonyDeviceInfo;
import app.preferences.PreferenceService;
import app.valrovo.ui.DlpClientRecord;
import dlp.client.smf.SmfClientRecord;

import java.util.Map;

public class SmfDlpClientRecord extends ParameterMapBuilder {

    public final ParameterMapBuilder smfRecord;
    public final ParameterMapBuilder dlpRecord;
    /**
     * Reassigned by selectRecord and buildRequestParams, so it holds whichever decision was made
     * last.
     */
    public ParameterMapBuilder activeRecord; // start with Smf, switch over to Dish if needed

    public SmfDlpClientRecord(String s, ParameterMapBuilder smfClientRecord, DlpClientRecord dlpClientRecord, TelephonyDeviceInfo deviceInfo2, PreferenceService moboPreferences) {
        super(s, deviceInfo2, moboPreferences);
        this.smfRecord = smfClientRecord;
        this.dlpRecord = dlpClientRecord;

        // The initial choice uses the same preference check as selectRecord, so the field is set
        // before any call.
        if (SmfUtils.isSmfBillingDisabled(preferences)) {
            logger.warn("SmfDlpProviderClientRecord: SMF disabled, using DlpClientRecord");
            activeRecord = dlpRecord;
        }
        else {
            logger.warn("SmfDlpProviderClientRecord: SMF enabled, using SMF client record");
            activeRecord = smfRecord;
        }
    }

    @Override
    public Map<String, String> buildRequestParams(boolean z, boolean z2) throws MissingPermissionException, SmfWrappedException, MismatchedSubscriberException {
        selectRecord();

        // check Sprint subscription
        if (SmfClientRecord.class.isAssignableFrom(activeRecord.getClass())) {
            SmfClientRecord smfClientRecord = (SmfClientRecord) activeRecord;
            boolean isActiveSubscriber;
            try {
                // A thrown SMF error is treated as no active subscription, so errors and a lapsed
                // subscription both lead to the DLP record.
                isActiveSubscriber = smfClientRecord.hubConfig.hasActiveSubscription(z);
            } catch (SmfErrorException | SmfWrappedException e) {
                SmfClientRecord.log.warn("SmfClientRecord: isActiveSubscriber - smf exception: {}", e.getMessage());
                isActiveSubscriber = false;
            }
            if (!isActiveSubscriber) {
                // switch over to dish
                logger.warn("SmfDlpProviderClientRecord: switching over to dish client record");
                // This switch lasts only until selectRecord next reassigns the field.
                activeRecord = dlpRecord;
            }
        }

        // Stays null if the active record throws SmfWrappedException, so callers can receive a
        // null map; other exceptions propagate.
        Map<String, String> requestParams = null;
        try {
            requestParams = activeRecord.buildRequestParams(z, z2);
        } catch (SmfWrappedException smf) {
            logger.error("SmfDlpProviderClientRecord: getBasicParameterMap smfWrappedException: {}", smf.getInnerException().getMessage());
        }

        return requestParams;
    }

    @Override
    public String getBrand() throws MissingPermissionException {
        selectRecord();
        // The brand comes from this wrapper's own override rather than the active record, so
        // selectRecord here only updates the field for later calls.
        return getBrandOverride();
    }

    @Override
    public String getNai(boolean z) throws MissingPermissionException, SmfWrappedException {
        selectRecord();
        return activeRecord.getNai(z);
    }

    @Override
    public String getOwnerGuid() {
        selectRecord();
        return activeRecord.getOwnerGuid();
    }

    @Override
    public String getPartner() {
        selectRecord();
        return activeRecord.getPartner();
    }

    @Override
    public void reset() {
        selectRecord();
        activeRecord.reset();
    }

    /**
     * Keeps activeRecord in step with the SMF-disabled preference: when disabled, an SMF record is
     * replaced by the DLP record; when enabled, a non-SMF record is replaced by the SMF one; a
     * record already matching the setting is left as is.
     */
    public final void selectRecord() {
        if (SmfUtils.isSmfBillingDisabled(preferences)) {
            // if we are trying to use SMF client, switch over to Dish. If we are already using Dish, we are good
            if (activeRecord.getClass().isAssignableFrom(SmfClientRecord.class)) {
                logger.warn("SmfDlpProviderClientRecord: SMF disabled, using DlpClientRecord");
                activeRecord = dlpRecord;
            }
        }
        else {
            // If SMF client is enabled, and we are using Dish, switch to SMF
            if (!activeRecord.getClass().isAssignableFrom(SmfClientRecord.class)) {
                logger.warn("SmfDlpProviderClientRecord: SMF enabled, using SMF client record");
                activeRecord = smfRecord;
            }
        }
    }
}
