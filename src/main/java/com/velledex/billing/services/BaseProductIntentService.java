/*
 * Abstract base for intent services that act on licensing state. On each intent it marks the agent
 * enabled, maps the int extra "extraInfo" to a state-change reason, and lets the subclass refuse
 * that reason; if accepted, it refreshes licenses and passes the resulting snapshot to the
 * subclass's own handler. onCreate must run first, because it injects the preference and
 * repository fields and then asks the subclass for the product manager that getProductHolder uses.
 */
package com.velledex.billing.services;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.client.Repositories;
import app.billing.LicenseRefresher;
import app.billing.ProductManager;
import app.billing.product.ProductSnapshot;
import app.di.AppSubcomponent;
import app.preferences.PreferenceService;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class BaseProductIntentService extends IntentService {

    public static final Logger LOGGER =
        MoboLogger.INSTANCE.getLogger(BaseProductIntentService.class.getSimpleName());

    @Inject public PreferenceService moboSharedPrefs;
    
    @Inject public Repositories dataUsageDataSourceFactory;
    
    @Inject public ServiceDescriptor clientContext;
    
    /**
     * Set in onCreate after injection, and getProductHolder hands it to LicenseRefresher, so it is
     * only usable once onCreate has run.
     */
    public ProductManager productManager = null;
    
    /**
     * Passed to refreshLicenses on every handled intent and stays false unless a subclass changes
     * it.
     */
    public boolean updateLicenses = false;
    
    public BaseProductIntentService(String name) {
        super(name);
    }
    
    public abstract boolean canHandleIntent(Constants.StateChangeReason reason);
    
	public abstract ProductManager getProductManager();
    
	public abstract void onHandleIntent(ProductSnapshot holder, Intent intent);
	
    public ProductSnapshot getProductHolder() {

        LicenseRefresher task = new LicenseRefresher(productManager, moboSharedPrefs, dataUsageDataSourceFactory);
        ProductSnapshot productHolder = new ProductSnapshot();
        try {
            // On SmfWrappedException the empty snapshot created above is returned, so callers get
            // an empty ProductSnapshot rather than null or an exception.
            productHolder = task.refreshLicenses(updateLicenses);
        } catch (SmfWrappedException wrappedException) {
        	LOGGER.info("smf: wrappedException: {}", wrappedException);
        }
        return productHolder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppSubcomponent component = (AppSubcomponent)
                MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent();

        component.injectBaseProductIntentService(this);
        // Runs after injection so that a subclass's getProductManager can already use the injected
        // fields.
        productManager = getProductManager();
    }

    @Override
    public void onHandleIntent(Intent intent) {

        // make sure the agent is marked as enabled
        if (!moboSharedPrefs.getBoolean(MelvinorPreference.ENABLED)) {
            moboSharedPrefs.putBoolean(MelvinorPreference.ENABLED, true);
        }

        // A missing extra falls back to 15 before StateChangeReason.value turns the index into a
        // reason.
        int index = intent.getIntExtra("extraInfo", 15);

        if (!canHandleIntent(Constants.StateChangeReason.value(index))) {
            LOGGER.warn("can't handle intent service.");
            return;
        }

        onHandleIntent(getProductHolder(), intent);
    }
}
