/*
 * Picks the billing method with the lowest selection order from the given collection and skips
 * null entries.
 */
package app.billing.product;

import com.velledex.agent.messaging.model.ProductBillingMethod;

import java.util.Collection;

public class BillingMethodSelector {
    public final Collection<ProductBillingMethod> methods;

    public BillingMethodSelector(Collection<ProductBillingMethod> methods) {
        this.methods = methods;
    }

    public ProductBillingMethod selectPreferred() {
        // UNKNOWN is the starting point, so only a method ordering strictly below it can win, ties
        // keep the earlier method, and an empty collection yields UNKNOWN. If UNKNOWN ranked 5,
        // methods of order 3 and 1 would give the one with order 1.
        ProductBillingMethod result = ProductBillingMethod.UNKNOWN;
        int currentMinimum = result.getSelectionOrder();

        for (ProductBillingMethod method : methods) {
            if (method != null) {
                int order = method.getSelectionOrder();
                if (order < currentMinimum) {
                    result = method;
                    currentMinimum = order;
                }
            }
        }

        return result;
    }
}
