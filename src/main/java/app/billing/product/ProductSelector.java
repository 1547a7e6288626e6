/*
 * Finds the product whose billing method is preferred among all the products' methods. On first
 * use it builds a BillingMethodSelector from every product's method and keeps it in selector. It
 * then returns the first product carrying the winning method, or null.
 */
package app.billing.product;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;

public class ProductSelector {
    public static final Logger LOG =
        MoboLogger.INSTANCE.getLogger(ProductSelector.class.getSimpleName());
    public final Collection<ProductForClient> products;
    public BillingMethodSelector selector;

    public ProductSelector(Collection<ProductForClient> products) {
        Objects.requireNonNull(products, "products cannot be null");
        this.products = products;
    }

    public ProductForClient findSelectedProduct() {
        ProductBillingMethod.UNKNOWN.getSelectionOrder();
        // The selector is built only once, so products added to the collection later do not change
        // the preferred method; a selector assigned beforehand is used as is.
        if (null == selector) {
            ArrayList<ProductBillingMethod> methods = new ArrayList<>();
            for (ProductForClient productForClient : products) {
                methods.add(productForClient.getProductBillingMethod());
            }
            selector = new BillingMethodSelector(methods);
        }
        ProductBillingMethod selectedMethod = selector.selectPreferred();

        // The match is by identity on the enum value. If UNKNOWN wins, a product whose method is
        // UNKNOWN is still returned.
        for (ProductForClient product : products) {
            if (product != null && selectedMethod == product.getProductBillingMethod()) {
                // Found match, return
                return product;
            }
        }
        // Null when no product carries the selected method.
        return null;
    }
}
