package app.billing.provider;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.utilities.exceptions.NotFoundException;

public interface BillingProviderFactory {

    /**
     * Creates the billing provider for the given billing method.
     */
    BillingProvider createProvider(ProductBillingMethod billingType, boolean forceDefault) throws NotFoundException;
}
