/*
 * Adapts the base intent service for the preload build. Purchasing is allowed only when the
 * provider is ready and a current subscriber cache does not report an inactive user. Intents are
 * refused for UI-opened or unknown triggers, or while setup still needs its prerequisite phase.
 * The product manager is created lazily for the secure-wifi category.
 */
package com.melvinor.welviza.preload.wifisecurity;

import com.velledex.cacheengine.app.wifisecurity.ValroVoIntentService;
import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.utilities.Constants;
import com.velledex.utilities.ProductCategory;

import app.setup.SetupWizard;
import app.billing.ProductManager;
import billing.smf.provider.SmfBrandHelper;
import billing.smf.provider.SubscriberCache;

public class PreloadValroVoIntentService extends ValroVoIntentService {

    @Override
    public boolean isValroVoPurchasingEnabled() {
        boolean invalidSubscriber = false;
        SubscriberCache subscriberCache = new SubscriberCache(moboSharedPrefs);

        // A cache whose date is not valid is ignored, so an old inactive-user error cannot block
        // purchasing.
        if (subscriberCache.isDateTimeValid()) {
            if (subscriberCache.cachedErrorMessage.equalsIgnoreCase(SmfUtils.GENERIC_ERROR_MESSAGES.INACTIVE_USER.getText())) {
                invalidSubscriber = true;
            }
        }
        return (SmfBrandHelper.isProviderReady(moboSharedPrefs) && !invalidSubscriber);
    }

    @Override
    public boolean canHandleIntent(Constants.StateChangeReason triggerSource) {
        boolean isSetupWizNeedsPrereqPhase = SetupWizard.needsPrereqPhase(moboSharedPrefs);
        // The base check runs even when a local condition already fails, so all of its inputs
        // reach the log line.
        boolean superCanHandleIntentConverted = super.canHandleIntent(triggerSource);
        boolean retval = !triggerSource.equals(Constants.StateChangeReason.UI_OPENED)
                && !triggerSource.equals(Constants.StateChangeReason.UNKNOWN)
                && !isSetupWizNeedsPrereqPhase
                && superCanHandleIntentConverted;
        logger.warn("canHandleIntent trigger={}, isSetupWizNeedsPrereqPhase={}, superCanHandleIntent={}, retval={}",
                triggerSource, isSetupWizNeedsPrereqPhase, superCanHandleIntentConverted, retval);
        return retval;
    }

    @Override
    public ProductManager getProductManager() {

        // The manager is created on the first call and the same one is returned afterwards.
        if (productManager == null) {
            productManager = productManagerFactory.getProductManager(ProductCategory.SECURE_WIFI);
        }

        return productManager;
    }

}
