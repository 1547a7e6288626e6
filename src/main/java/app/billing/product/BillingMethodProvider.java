/*
 * Resolves the billing method name. A stored BILLING_METHOD preference wins; otherwise the default
 * from getDefaultBillingMethod is returned without being saved, so the preference stays unset.
 * Subclasses override that method to choose the fallback differently.
 */
package app.billing.product;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.billing.BillingMethodSource;
import app.preferences.PreferenceService;

import java.util.Map;

import org.slf4j.Logger;

public class BillingMethodProvider implements BillingMethodSource {
    public static final Logger LOG =
        MoboLogger.INSTANCE.getLogger(BillingMethodProvider.class.getSimpleName());
    public final PreferenceService preferences;

    public BillingMethodProvider(PreferenceService preferences) {
        this.preferences = preferences;
    }

    @Override
    public String getBillingMethod() {
        String billingMethod = preferences.getString(MelvinorPreference.BILLING_METHOD);

        // If null, return default, but don't store it in the preference
        if (billingMethod == null) {
            billingMethod = getDefaultBillingMethod();
        }

        return billingMethod;
    }

    public String getDefaultBillingMethod() {
        // Takes the value of the supported-methods map's first entry in its iteration order; an
        // empty map makes next() throw NoSuchElementException.
        return MoboConfigInstance.get()
            .getGlobal()
            .getSupportedBillingMethods()
            .entrySet()
            .iterator()
            .next()
            .getValue();
    }
}
