package app.billing.product;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductForClient;

import java.util.List;
import java.util.Set;

/**
 * Holds products and licenses with load-state flags.
 */
public class ProductSnapshot {
    public Set<ProductForClient> products;
    public List<ProductLicense> licences;
    public boolean failed;
    public boolean loaded;
    public boolean refreshing;

    /**
     * Throws if licences was never set.
     */
    public int getLicenseCount() {
        return licences.size();
    }
}
