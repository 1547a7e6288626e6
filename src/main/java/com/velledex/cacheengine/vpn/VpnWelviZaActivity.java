package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Intent;

import com.velledex.cacheengine.app.welviza.WelviZaActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.lifecycle.ServiceStarter;
import app.preferences.PreferenceService;

/**
 * The statistics screen of the VPN build. Its static helpers ask for the VPN permission on behalf
 * of VpnPromptActivity: checkVpn starts the system consent screen when the VPN is not prepared
 * yet, and onActivityResultImpl records the answer and starts the VPN (command 111).
 */
public class VpnWelviZaActivity extends WelviZaActivity {

    /**
     * Request code of the system VPN consent screen.
     */
    public static final int VPN_PERMISSION_REQUEST = 0;

    /**
     * Asks for the VPN permission when it is missing (or when forceCheck is set and another VPN
     * holds the tunnel); with the permission in place it records HASVPN and starts the VPN.
     */
    public static void checkVpn(Activity activity, PreferenceService prefs,
            NetworkTrafficRedirectingState redirectState, boolean forceCheck) {
        Intent vpnIntent;
        try {
            vpnIntent = BaseVpnCacheService.prepareVpn(activity, redirectState, forceCheck);
        } catch (VpnRunningException e) {
            LOGGER.error("checkVpn: " + e);
            activity.finish();
            return;
        }
        if (vpnIntent != null) {
            LOGGER.warn("checkVpn: prompting for VPN permission");
            prefs.putBoolean(MelvinorPreference.HASVPN, false);
            activity.startActivityForResult(vpnIntent, VPN_PERMISSION_REQUEST);
        } else {
            onActivityResultImpl(VPN_PERMISSION_REQUEST, Activity.RESULT_OK, null, activity, prefs);
        }
    }

    /**
     * Handles the consent screen's answer. OK records HASVPN, starts the VPN and closes the
     * activity; a refusal records VPN_USER_CANCELLED and closes it too.
     *
     * @return true if the permission should be asked for again on the next resume
     */
    public static boolean onActivityResultImpl(int requestCode, int resultCode, Intent data,
            Activity activity, PreferenceService prefs) {
        if (requestCode != VPN_PERMISSION_REQUEST) {
            return true;
        }
        if (resultCode == Activity.RESULT_OK) {
            LOGGER.warn("VPN permission granted, HASVPN to true");
            prefs.putBoolean(MelvinorPreference.HASVPN, true);
            prefs.putBoolean(MelvinorPreference.VPN_USER_CANCELLED, false);
            ServiceManager.sendCommand(activity, 111);
        } else {
            LOGGER.warn("VPN permission refused");
            prefs.putBoolean(MelvinorPreference.VPN_USER_CANCELLED, true);
        }
        activity.finish();
        return false;
    }

    @Override
    public void startCacheService() {
        ServiceStarter.startServiceSafely(this, new Intent(this, VpnCacheService.class),
                platformRestrictions, clientContext, false);
    }

    @Override
    public void startSettingsActivity() {
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }
}
