/*
 * Concrete retry service bound to the SECURE_WIFI product category. Its getProductManager injects
 * this service through the component, which fills productManagerFactory, and then gets or creates
 * that category's product manager from the factory.
 */
package com.velledex.billing.services;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.ProductCategory;

import app.billing.ProductManager;
import app.billing.ProductManagerFactory;
import app.di.AppSubcomponent;

import javax.inject.Inject;

public class ValroVoRetryServerIntentService extends RetryServerIntentService {

    @Inject
    public ProductManagerFactory productManagerFactory;

    public ValroVoRetryServerIntentService() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("ValroVoRetryServerIntentService");
    }

    @Override
    public ProductManager getProductManager() {

        AppSubcomponent component = (AppSubcomponent)
                MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent();

        component.injectValroVoRetryService(this);
        return productManagerFactory.getOrCreateProductManager(ProductCategory.SECURE_WIFI,
                true);
    }
}
