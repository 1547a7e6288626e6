package app.billing.product;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductForClient;

import java.util.List;
import java.util.Set;

/**
 * Mutable bundle of billing state: products, licenses, and flags for failure, loading and
 * refreshing, all public and unset until assigned.
 */
public class ProductSnapshot {
    public Set<ProductForClient> products;
    public List<ProductLicense> licenses;
    public boolean failed;
    public boolean loaded;
    public boolean refreshing;

    /**
     * Throws if licenses was never set.
     */
    public int getLicenseCount() {
        return licenses.size();
    }
}
