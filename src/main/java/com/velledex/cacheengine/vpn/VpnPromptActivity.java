/*
 * Hosts the VPN permission prompt. After injection, onResume calls VpnWelviZaActivity.checkVpn
 * when the service type is VPN and the dialog flag is set. The flag starts true and takes the
 * value returned by onActivityResultImpl whenever a result arrives. onPause sets it back to true,
 * so each later return to the screen checks again, while the resume right after a result follows
 * that result.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.core.res.R;
import app.cache.manager.ClientControl;
import app.account.ServiceDescriptor;

import javax.inject.Inject;

import org.slf4j.Logger;

public class VpnPromptActivity extends Activity {

    /**
     * Logger
     */
    private final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(VpnPromptActivity.class.getSimpleName());

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOGGER.warn("resultCode: " + resultCode);

        // Android delivers this before the onResume that follows, so the returned value decides
        // whether that resume calls checkVpn.
        showVpnDialog = VpnWelviZaActivity.onActivityResultImpl(requestCode, resultCode, data, this, moboSharedPrefs);
    }

    /**
     * Service deemed to be of the VPN Type
     */
    private boolean isVpn = false;

    private boolean showVpnDialog = true;

    /**
     * Service descriptor
     */
    @Inject
    public ServiceDescriptor clientContext;


    @Inject
    public ClientControl serviceManagerState;

    @Inject
    public PreferenceService moboSharedPrefs;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_prompt_activity);
        MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).inject(this);
        // The service type is read once per creation. For non-VPN types, onResume never
        // initializes the descriptor and never checks the VPN.
        isVpn = (clientContext.getServiceType() == ServiceType.VPN);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        LOGGER.warn("onPause()");
        // Resetting here means the next resume checks again unless a new activity result overrides
        // the flag first.
        showVpnDialog = true;
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        LOGGER.warn("onResume()");
        if (isVpn) {
            clientContext.initialize();
            if (showVpnDialog) {
                // The flag is false when the launching intent has no force_check_vpn extra.
                boolean forceCheck = getIntent().getBooleanExtra("force_check_vpn", false);
                VpnWelviZaActivity.checkVpn(this, moboSharedPrefs, serviceManagerState.getRedirectState(), forceCheck);
            }
        }
        super.onResume();
    }

}
