package internal.core.billing.product;

import com.velledex.common.billing.provider.smf.SmfWrappedException;

import app.billing.ProductManager;
import app.billing.product.ProductSnapshot;
import app.client.Repositories;
import app.preferences.PreferenceService;

/**
 * Fetches the product snapshot (products and licences) of one product manager for the product
 * intent services.
 */
public class ProductHolderTask {
    public final ProductManager productManager;
    public final PreferenceService preferences;
    public final Repositories repositories;

    public ProductHolderTask(ProductManager productManager, PreferenceService preferences, Repositories repositories) {
        this.productManager = productManager;
        this.preferences = preferences;
        this.repositories = repositories;
    }

    /**
     * @param updateLicenses asks the billing providers again instead of the stored billing method
     */
    public ProductSnapshot fetchProductHolder(boolean updateLicenses) throws SmfWrappedException {
        return productManager.getProductHolder(updateLicenses, null);
    }
}
