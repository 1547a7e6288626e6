/*
 * Activity that injects its descriptor from the application component and passes it to the service
 * manager's settings preparation on creation. On resume it starts the descriptor's activity class
 * and finishes itself.
 */
package com.melvinor.welviza.preload.wifisecurity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvinor.welviza.preload.PreloadServiceManager;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.cache.di.PreloadComponent;

import javax.inject.Inject;

import org.slf4j.Logger;

public class PreloadValroVoSettings extends Activity {

    @Inject
    public ServiceDescriptor navigator;

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(PreloadValroVoSettings.class.getName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreloadComponent component = (PreloadComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        // Injection must happen before prepareSettings, which receives navigator.
        component.injectWifiSecuritySettings(this);

        PreloadServiceManager.prepareSettings(navigator, this, logger);
    }

    @Override
    public void onResume() {
        // This runs on every resume, so the activity closes as soon as it is shown. Finish is
        // requested before the superclass call.
        this.startActivity(new Intent(this, navigator.getActivityClass()));
        finish();
        super.onResume();
    }
}
