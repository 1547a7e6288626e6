package com.melvinor.welviza.preload.wifisecurity;

import android.content.Intent;

import app.billing.product.ProductSnapshot;

/**
 * Runs the base intent handling with {@code updateLicenses} set; the per-snapshot
 * handling does nothing further.
 */
public class PreloadValroVoPingServerIntentService extends PreloadValroVoIntentService {

    /**
     * The flag is set before the base handling runs so that pass sees it.
     */
    @Override
    public void onHandleIntent(Intent intent) {

        updateLicenses = true;
        super.onHandleIntent(intent);
    }

    @Override
    public void onHandleIntent(ProductSnapshot productSnapshot, Intent intent) {
        // Nothing further to do after the base handling.
    }

}
