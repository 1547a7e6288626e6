/*
 * Replaces the default billing method choice with one driven by the SmfService's
 * active-subscription check. With an active subscription, the premium-service value of
 * ProductBillingMethod is chosen if it is among the supported methods. Otherwise, the last
 * supported method in the map's value order is returned.
 */
package app.billing.product.smf;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.MoboConfigInstance;

import app.preferences.PreferenceService;
import app.billing.product.BillingMethodProvider;
import billing.smf.provider.SmfService;

public class SmfBillingMethodProvider extends BillingMethodProvider {
    public final SmfService callback;

    public SmfBillingMethodProvider(SmfService callback, PreferenceService preferences) {
        super(preferences);
        this.callback = callback;
    }

    @Override
    public String getDefaultBillingMethod() {
        String[] methods =
            MoboConfigInstance.get()
                .getGlobal()
                .getSupportedBillingMethods()
                .values()
                .toArray(new String[0]);
        boolean hasSubscription = false;
        // Any exception from the subscription check is logged and treated as having no
        // subscription.
        try {
            hasSubscription = callback.hasActiveSubscription(true);
        } catch (Exception e) {
            LOG.warn(
                "error trying to get product billing method: {} {}",
                e.getMessage(),
                LOG.isDebugEnabled() ? e.getStackTrace() : "");
        }
        // methods[0] throws on an empty map. The loop then overwrites this value with each method
        // in turn, so without a subscription, or without the premium entry, the last value wins:
        // [A, B] gives B.
        String activeBillingMethod = methods[0];
        for (String method : methods) {
            activeBillingMethod = method;
            if (hasSubscription
                && activeBillingMethod.equals(
                    ProductBillingMethod.SPRINT_PREMIUM_SERVICE.toString())) {
                break;
            }
        }
        LOG.warn("SmfProductBillingMethodProvider: activeBillingMethod: {}", activeBillingMethod);
        return activeBillingMethod;
    }
}
